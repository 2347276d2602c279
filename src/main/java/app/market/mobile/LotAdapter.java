/*
 * Binds a list of lots to lot_item rows showing name, up to three emoji icons, volume with the
 * traffic type's unit, cost, status text and date with time. The adapter keeps the list it is
 * given, not a copy, so callers change that list and then call refresh or refreshItem. A tap
 * reports the row's current adapter position to the listener, which callers use to index the same
 * list.
 */
package app.market.mobile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the lots of one traffic type
 */
public class LotAdapter extends RecyclerView.Adapter<LotAdapter.LotHolder> {

    /**
     * Receives the tapped row's position
     */
    public interface LotClickListener {
        void onLotClick(int position);
    }

    private final Context context;
    private final ArrayList<Lot> lots;
    private final String unit;
    private LotClickListener listener;

    public LotAdapter(Context context, int trafficType, ArrayList<Lot> lots) {
        this.context = context;
        this.lots = lots;
        // Picked once per adapter: trafficType indexes the lot_units array, so type 1 shows the
        // second unit after every volume.
        this.unit = context.getResources().getStringArray(R.array.lot_units)[trafficType];
    }

    public void setLotClickListener(LotClickListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public LotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LotHolder(LayoutInflater.from(context).inflate(R.layout.lot_item, parent, false));
    }

    @Override
    public void onBindViewHolder(LotHolder holder, int position) {
        Lot lot = lots.get(position);
        holder.name.setText(lot.getName());
        // Reads emojis[0] to emojis[2], so each lot's array needs at least three entries.
        for (int i = 0; i < holder.emojis.length; i++) {
            int emoji = lot.getEmojis()[i];
            // Visibility is set both ways because holders are reused, and a row with a filled slot
            // may later show a lot whose slot is 0.
            holder.emojis[i].setVisibility(emoji == 0 ? View.GONE : View.VISIBLE);
            if (emoji != 0) {
                holder.emojis[i].setImageResource(emoji);
            }
        }
        holder.volume.setText(lot.getVolume() + " " + unit);
        holder.cost.setText(context.getString(R.string.lot_cost, lot.getCost()));
        // A status of -1 shows no text; any other status indexes lot_statuses, such as 0 for
        // active.
        holder.status.setText(lot.getStatus() == -1 ? "" : context.getResources().getStringArray(R.array.lot_statuses)[lot.getStatus()]);
        // Formats the same timestamp twice, with the device's date and then time formats, joined
        // by a space.
        holder.date.setText(DateFormat.getDateFormat(context).format(lot.getDate()) + " "
                + DateFormat.getTimeFormat(context).format(lot.getDate()));
    }

    @Override
    public int getItemCount() {
        return lots.size();
    }

    class LotHolder extends RecyclerView.ViewHolder {

        final TextView name, volume, cost, status, date;
        final ImageView[] emojis;

        LotHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.lot_name);
            volume = (TextView) view.findViewById(R.id.lot_volume);
            cost = (TextView) view.findViewById(R.id.lot_cost);
            status = (TextView) view.findViewById(R.id.lot_status);
            date = (TextView) view.findViewById(R.id.lot_date);
            emojis = new ImageView[]{(ImageView) view.findViewById(R.id.lot_emoji1),
                    (ImageView) view.findViewById(R.id.lot_emoji2), (ImageView) view.findViewById(R.id.lot_emoji3)};
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION while the row's item is removed or a data
                    // change is not yet laid out, as just after refresh; such taps are dropped
                    // instead of sending a stale position.
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onLotClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}

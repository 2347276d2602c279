/*
 * Drives the lots screen against the stub operator server: tab balances and totals, adding lots
 * within the server's bounds and limits, name and emoji choices, and revoking or changing a lot
 * after the market may have ended it. add opens the panel and sells, added waits for a row count
 * with the panel closed, and row reads a row's text once its holder is bound. market posts to the
 * stub so it ends a lot as bought or expired. The app learns of this only from its next request.
 */
package app.market.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.okhttp.ConnectionPool;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LotsTest extends AppTest {

    private static RecyclerView list(LotsActivity lots) {
        return (RecyclerView) lots.findViewById(R.id.lot_data);
    }

    /**
     * Text of the view in the row at the position
     */
    private static String row(LotsActivity lots, int position, int id) throws Exception {
        // Holders exist only after a layout pass, so the position is polled before its view is
        // read.
        RecyclerView list = list(lots);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Opens the add panel, enters the volume and price and sells
     */
    private static void add(LotsActivity lots, String volume, String price) {
        lots.findViewById(R.id.lot_add).performClick();
        ((TextView) lots.findViewById(R.id.alert_add_product)).setText(volume);
        ((TextView) lots.findViewById(R.id.alert_add_price)).setText(price);
        lots.findViewById(R.id.alert_add_run).performClick();
    }

    private static void added(final LotsActivity lots, int count) throws Exception {
        // Both conditions must hold: the row count shows the lot was listed, and the closed panel
        // shows the add finished without an error.
        await(() -> list(lots).getAdapter().getItemCount() == count && !shown(lots, R.id.alert_add));
    }

    @Test
    public void showsTheTabLotsTotalsBalanceAndRules() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        // Tab 0 starts with an internet balance of 5 and no lots, and selling 2 lowers it to 3 (5
        // − 2).
        assertEquals("5", text(lots, R.id.navigation_internet_balance));
        assertEquals("No lots yet", text(lots, R.id.lot_message));

        add(lots, "2", "40");
        added(lots, 1);
        assertEquals("3", text(lots, R.id.navigation_internet_balance));
        // Lot 1 ending as bought shows only after the tab reloads: the totals read 1 lot, 40 ₽ and
        // 2 sold, and the row reads No name, 2 GB and Bought.
        market("1", "bought");
        lots.findViewById(R.id.navigation_internet).performClick();
        await(() -> text(lots, R.id.info_lot).equals("1"));
        assertEquals("40 ₽", text(lots, R.id.info_sum));
        assertEquals("2", text(lots, R.id.info_sale));
        assertEquals("No name", row(lots, 0, R.id.lot_name));
        assertEquals("2 GB", row(lots, 0, R.id.lot_volume));
        assertEquals("Bought", row(lots, 0, R.id.lot_status));

        lots.findViewById(R.id.lot_add).performClick();
        // The add panel shows the bounds from the rules that openLots waited for: volume from 1 to
        // 30, and price at most 150.
        assertEquals("min. - 1", text(lots, R.id.alert_add_product_min));
        assertEquals("max. - 30", text(lots, R.id.alert_add_product_max));
        assertEquals("max. - 150", text(lots, R.id.alert_add_price_max));
    }

    @Test
    public void numberThatMayNotSellGetsTheMessageAndNoAddButton() throws Exception {
        // This screen is built without openLots's wait for loaded bidding rules. The test waits
        // for the refusal message instead and then finds the add button gone.
        final LotsActivity lots = Robolectric.buildActivity(LotsActivity.class,
                loginByCode("79005550000", "+7 900 555-00-00", 0)).setup().get();
        await(() -> text(lots, R.id.lot_message).equals("This number can't sell on the market"));
        assertEquals(View.GONE, lots.findViewById(R.id.lot_add).getVisibility());
    }

    @Test
    public void failedRequestShowsTheErrorAlertAndRetryReloads() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        // Stopping the server makes the minute tab's load fail. A newly started server, stored
        // back in the server field so the base class stops it afterwards, lets retry reload and
        // close the alert.
        server.stop();
        lots.findViewById(R.id.navigation_minute).performClick();
        await(() -> shown(lots, R.id.alert_error));

        server = operator.OperatorServer.start();
        lots.findViewById(R.id.alert_error_run).performClick();
        await(() -> !shown(lots, R.id.alert));
    }

    @Test
    public void eachTabReloadsForItsTrafficType() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        // After a lot on the internet tab, the SMS tab shows a balance of 100 and no lots, and the
        // internet balance is cleared. Selling 50 SMS lowers the balance to 50 (100 − 50).
        add(lots, "1", "20");
        added(lots, 1);

        lots.findViewById(R.id.navigation_sms).performClick();
        await(() -> text(lots, R.id.navigation_sms_balance).equals("100") && text(lots, R.id.lot_message).equals("No lots yet"));
        assertEquals("", text(lots, R.id.navigation_internet_balance));
        add(lots, "50", "25");
        added(lots, 1);
        assertEquals("50 SMS", row(lots, 0, R.id.lot_volume));
        assertEquals("50", text(lots, R.id.navigation_sms_balance));

        // a tab picked while another one still loads cancels that load, with no error alert; OkHttp's
        // pool, held, keeps the cancelled load from failing before the newer one has started
        synchronized (ConnectionPool.getDefault()) {
            lots.findViewById(R.id.navigation_minute).performClick();
            lots.findViewById(R.id.navigation_internet).performClick();
        }
        // The internet balance ends at 4, which is 5 minus the 1 GB sold at the start.
        await(() -> text(lots, R.id.navigation_internet_balance).equals("4"));
        assertTrue(!shown(lots, R.id.alert_error));
    }

    @Test
    public void addRefusesOutOfBoundsNoTrafficAndTheDayLimit() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 1);
        // On tab 1, volume 50 at price 20 is refused at once as out of bounds. Volume 400 passes
        // that check, but the server refuses it for lack of traffic and the panel stays open.
        add(lots, "50", "20");
        assertEquals("Volume or price out of bounds", text(lots, R.id.alert_add_error));

        ((TextView) lots.findViewById(R.id.alert_add_product)).setText("400");
        lots.findViewById(R.id.alert_add_run).performClick();
        await(() -> text(lots, R.id.alert_add_error).equals("Not enough traffic"));
        assertTrue(shown(lots, R.id.alert_add));
        lots.findViewById(R.id.alert_add_cancel).performClick();

        // Five lots of 50 at 40 are accepted, each one waited for. The sixth hits the stub's day
        // limit, and the panel stays open with that error.
        for (int i = 1; i <= 5; i++) {
            add(lots, "50", "40");
            added(lots, i);
        }
        add(lots, "50", "40");
        await(() -> text(lots, R.id.alert_add_error).equals("The day's limit of lots is reached"));
        assertTrue(shown(lots, R.id.alert_add));
    }

    @Test
    public void addCarriesTheNameAndEmojisInTheSecondUpdate() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        // With the name box and emojis 2 and 5 chosen, the row shows the number's name from the
        // server, with its second emoji slot visible and its third hidden.
        lots.findViewById(R.id.lot_add).performClick();
        lots.findViewById(R.id.alert_add_name).performClick();
        lots.findViewById(R.id.alert_add_select2).performClick();
        lots.findViewById(R.id.alert_add_select5).performClick();
        lots.findViewById(R.id.alert_add_run).performClick();
        added(lots, 1);
        assertEquals("Ivan", row(lots, 0, R.id.lot_name));
        View item = list(lots).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, item.findViewById(R.id.lot_emoji2).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.lot_emoji3).getVisibility());
    }

    @Test
    public void emojisStopAtThreeAndTheLastIsRemoved() throws Exception {
        LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        lots.findViewById(R.id.lot_add).performClick();
        // Four emoji taps leave three views in the box, so the fourth is not added; remove then
        // brings the count to two.
        for (int id : new int[]{R.id.alert_add_select1, R.id.alert_add_select3, R.id.alert_add_select8, R.id.alert_add_select4}) {
            lots.findViewById(id).performClick();
        }
        ViewGroup box = (ViewGroup) lots.findViewById(R.id.alert_add_box);
        assertEquals(3, box.getChildCount());
        lots.findViewById(R.id.alert_add_remove).performClick();
        assertEquals(2, box.getChildCount());
    }

    @Test
    public void revokeFollowsTheServerAndKeepsRowsAndLotsTogether() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        add(lots, "1", "20");
        added(lots, 1);
        add(lots, "2", "40");
        added(lots, 2);
        // After lots of 1 and 2 GB, the balance is 2 (5 − 1 − 2).
        assertEquals("2", text(lots, R.id.navigation_internet_balance));

        // the top row is the newer lot of 2 GB: revoked, it goes below the other
        list(lots).findViewHolderForAdapterPosition(0).itemView.performClick();
        lots.findViewById(R.id.alert_delete_run).performClick();
        await(() -> row(lots, 1, R.id.lot_status).equals("Revoked") && !shown(lots, R.id.alert));
        // Revoking returns the 2 GB, so the balance is 4 (2 + 2), and the 1 GB lot moves to the
        // top.
        assertEquals("4", text(lots, R.id.navigation_internet_balance));
        assertEquals("1 GB", row(lots, 0, R.id.lot_volume));

        // bought meanwhile: the server's answer marks it bought
        market("1", "bought");
        list(lots).findViewHolderForAdapterPosition(0).itemView.performClick();
        lots.findViewById(R.id.alert_delete_run).performClick();
        // The revoke request's answer reports lot 1 as bought, so the totals count it and the row
        // keeps 1 GB marked Bought instead of Revoked.
        await(() -> text(lots, R.id.info_lot).equals("1") && !shown(lots, R.id.alert));
        assertEquals("Bought", row(lots, 0, R.id.lot_status));
        assertEquals("1 GB", row(lots, 0, R.id.lot_volume));
    }

    @Test
    public void expiredLotIsMarkedExpired() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        add(lots, "1", "20");
        added(lots, 1);
        // The app sees the expired end only in the answer to the revoke request that follows.
        market("1", "expired");
        list(lots).findViewHolderForAdapterPosition(0).itemView.performClick();
        lots.findViewById(R.id.alert_delete_run).performClick();
        await(() -> row(lots, 0, R.id.lot_status).equals("Expired"));
    }

    @Test
    public void changeRefusesTheSamePriceSetsTheNewOneAndFollowsTheServer() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        add(lots, "2", "40");
        added(lots, 1);
        list(lots).findViewHolderForAdapterPosition(0).itemView.performClick();
        lots.findViewById(R.id.alert_delete_change).performClick();
        // Change opens the add panel filled with the lot's volume 2 and price 40, and running it
        // unchanged is refused at once.
        assertEquals("2", text(lots, R.id.alert_add_product));
        assertEquals("40", text(lots, R.id.alert_add_price));
        lots.findViewById(R.id.alert_add_run).performClick();
        assertEquals("Set another price", text(lots, R.id.alert_add_error));

        ((TextView) lots.findViewById(R.id.alert_add_price)).setText("60");
        lots.findViewById(R.id.alert_add_name).performClick();
        lots.findViewById(R.id.alert_add_select1).performClick();
        lots.findViewById(R.id.alert_add_run).performClick();
        await(() -> row(lots, 0, R.id.lot_cost).equals("60 ₽") && !shown(lots, R.id.alert));
        assertEquals("Ivan", row(lots, 0, R.id.lot_name));

        // bought meanwhile: the server refuses the change
        market("1", "bought");
        list(lots).findViewHolderForAdapterPosition(0).itemView.performClick();
        lots.findViewById(R.id.alert_delete_change).performClick();
        ((TextView) lots.findViewById(R.id.alert_add_price)).setText("70");
        lots.findViewById(R.id.alert_add_run).performClick();
        // Once the market has ended the lot, the server refuses the price change, and the add
        // panel shows that error.
        await(() -> text(lots, R.id.alert_add_error).equals("The lot can't be changed"));
    }
}

package app.market.mobile;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit field with a tinted icon at its start
 */
public class AmountEditText extends EditText {

    public AmountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the icon, size pixels square, tinted with the color
     */
    public void setIcon(int icon, int size, int color) {
        Drawable drawable = getResources().getDrawable(icon).mutate();
        drawable.setBounds(0, 0, size, size);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Takes phone-number input
     */
    public void enableNumericInput() {
        setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /**
     * Caps the length of the text
     */
    public void setMaxLength(int length) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }
}

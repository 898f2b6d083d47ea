/*
 * Matches by character, not position: any entered character that also appears among the mask's
 * fixed ones is dropped wherever it stands; the library tracks raw input as typed.
 */
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rennerix.mtrade.grinfeld.roman.R;

/**
 * Stand-in for the MaskedEditText library (br.com.sapereaude.maskedEditText, not served here). An
 * EditText whose mask comes from the layout's app:mask, where '#' is a slot and every other
 * character is fixed. The text is not reformatted while typing; getRawText drops the mask's fixed
 * characters from whatever was entered.
 */
public class MaskedEditText extends EditText {

    private final String mask;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        mask = a.getString(R.styleable.MaskedEditText_mask);
        a.recycle();
    }

    /**
     * With the mask "(###) ###-##-##", "(916) 123-45-67" gives "9161234567". Without a mask the
     * text is returned as it is.
     */
    public String getRawText() {
        String text = getText().toString();
        if (mask == null) {
            return text;
        }
        String fixed = mask.replace("#", "");
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (fixed.indexOf(c) < 0) {
                raw.append(c);
            }
        }
        return raw.toString();
    }
}

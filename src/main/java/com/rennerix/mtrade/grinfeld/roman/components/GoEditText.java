/*
 * Hooks the context menu paste of an EditText. The platform paste runs first and the listener is
 * called afterwards, so it already sees the pasted text in this field. Typing and other menu
 * actions do not call it.
 */
package com.rennerix.mtrade.grinfeld.roman.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.rennerix.mtrade.grinfeld.roman.clipboard.CodePasteListener;

/**
 * An EditText that tells its CodePasteListener after text was pasted into it, so a whole
 * activation code pasted into one field can be spread over all the code fields.
 */
public class GoEditText extends AppCompatEditText {

    private CodePasteListener codePasteListener;

    public GoEditText(Context context) {
        super(context);
    }

    public GoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCodePasteListener(CodePasteListener listener) {
        this.codePasteListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        // Both paste and paste as plain text count; without a listener the field behaves as a
        // plain EditText.
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && codePasteListener != null) {
            codePasteListener.pasteCode();
        }
        return consumed;
    }
}

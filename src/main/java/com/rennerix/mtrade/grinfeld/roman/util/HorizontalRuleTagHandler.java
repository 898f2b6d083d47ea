package com.rennerix.mtrade.grinfeld.roman.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Реализация тега <hr>, который можно использовать в TextView для отображения
 * строк со спецсимволом "-"
 *
 */
public class HorizontalRuleTagHandler implements Html.TagHandler {

    /**
     * The opening tag inserts a three-character placeholder. The closing tag covers those same
     * last three characters with the span, which works because nothing is added between the two.
     */
    private void applyHorizontalRule(boolean opening, Editable output) {
        if (opening) {
            // "\n-\n" is just any placeholder that is not whitespace, will be replaced with HorizontalRuleSpan
            output.insert(output.length(), "\n-\n");
        } else {
            // Length minus three matches the three characters of "\n-\n".
            output.setSpan(new HorizontalRuleSpan(), output.length() - 3, output.length(), 33);
        }
    }


    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // only the hr tag is handled
        if (tag.equals("hr")) {
            applyHorizontalRule(opening, output);
        }
    }

}

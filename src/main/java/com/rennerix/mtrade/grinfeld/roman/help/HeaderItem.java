/*
 * Section title row in the help list; clicks on it are ignored.
 */
package com.rennerix.mtrade.grinfeld.roman.help;

public class HeaderItem implements HelpRow {
    private String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

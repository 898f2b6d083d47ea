/*
 * One clickable help row holding an icon resource, a title and the HelpTopic that
 * HelpFragment.handleItem acts on when the row is tapped.
 */
package com.rennerix.mtrade.grinfeld.roman.help;

public class FaqItem implements HelpRow {
    private String title;
    private int iconRes;
    private HelpFragment.HelpTopic topic;

    public FaqItem(int iconRes, String title, HelpFragment.HelpTopic helpTopic) {
        this.iconRes = iconRes;
        this.title = title;
        topic = helpTopic;
    }

    public HelpFragment.HelpTopic getTopic() {
        return topic;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}

package com.dranovio.attendee.ui.helpers;

import android.graphics.drawable.Drawable;

/**
 * One row of an icon and a text, as CustomListViewAdapter shows it.
 */
public class ImageTextRowItem {

    private final Drawable icon;
    private final String text;

    public ImageTextRowItem(Drawable icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}

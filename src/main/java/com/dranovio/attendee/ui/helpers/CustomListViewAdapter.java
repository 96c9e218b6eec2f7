/*
 * Shows ImageTextRowItems as list rows: getView reuses the recycled row view when the list offers
 * one and inflates the constructor's layout only otherwise, then sets the icon and title from the
 * item at that position.
 */
package com.dranovio.attendee.ui.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovio.attendee.R;

import java.util.List;

/**
 * Shows ImageTextRowItems in a row layout holding image_text_icon and image_text_title.
 */
public class CustomListViewAdapter extends ArrayAdapter<ImageTextRowItem> {

    private final int layout;

    public CustomListViewAdapter(Context context, int layout, List<ImageTextRowItem> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing false leaves adding the row to the list; the layout must hold both ids used
            // below, or the lookups return null.
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ImageTextRowItem item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.image_text_icon)).setImageDrawable(item.getIcon());
        ((TextView) convertView.findViewById(R.id.image_text_title)).setText(item.getText());
        return convertView;
    }
}

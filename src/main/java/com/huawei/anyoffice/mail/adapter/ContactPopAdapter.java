/*
 * Feeds a list of strings to a list view, one department_pop row per string, each shown with
 * leading and trailing whitespace trimmed. The row's TextView is cached as its tag and reused when
 * the row is recycled.
 */
package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;

import java.util.ArrayList;

/**
 * The entries of the contact search filter pop-up (the departments to filter by), one row each.
 */
public class ContactPopAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    private final ArrayList<String> entries;

    public ContactPopAdapter(Context context, ArrayList<String> entries) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getCount() {
        // A null list gives no rows, so the methods that index the list are not reached.
        return entries == null ? 0 : entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView entryView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.department_pop, parent, false);
            entryView = (TextView) convertView.findViewById(R.id.pop_department_item);
            convertView.setTag(entryView);
        } else {
            entryView = (TextView) convertView.getTag();
        }
        // Trimming affects only the display; getItem still returns the untrimmed string.
        entryView.setText(entries.get(position).trim());
        return convertView;
    }
}

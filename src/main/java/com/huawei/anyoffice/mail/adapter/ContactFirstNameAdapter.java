/*
 * Feeds a list of strings to a list view, one first_name_item row per string. Each row's TextView
 * is stored as the row's tag, so recycled rows skip findViewById. A null list shows as empty.
 */
package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;

import java.util.List;

/**
 * The first characters of the names under the letter touched on the contact side bar, one row
 * each, in the side bar's pop-up.
 */
public class ContactFirstNameAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    private final List<String> firstNames;

    public ContactFirstNameAdapter(Context context, List<String> firstNames) {
        this.inflater = LayoutInflater.from(context);
        this.firstNames = firstNames;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the list view never reaches getItem or getView, which
        // index the list directly.
        return firstNames == null ? 0 : firstNames.size();
    }

    @Override
    public Object getItem(int position) {
        return firstNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView nameView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.first_name_item, parent, false);
            nameView = (TextView) convertView.findViewById(R.id.first_name);
            // The tag holds the TextView itself, which the recycled branch below casts back.
            convertView.setTag(nameView);
        } else {
            nameView = (TextView) convertView.getTag();
        }
        nameView.setText(firstNames.get(position));
        return convertView;
    }
}

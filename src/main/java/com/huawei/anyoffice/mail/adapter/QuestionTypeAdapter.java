/*
 * Lists feedback question types as rows that show a title and a check icon. The icon is visible
 * only for entries whose chosen flag is set. This adapter never changes that flag, so the caller
 * updates the entries and then refreshes the list. Rows are reused through a holder stored in each
 * row's tag.
 */
package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.QuestionTypeInfo;

import java.util.ArrayList;

public class QuestionTypeAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * Stored by reference, so edits to the caller's list show up after notifyDataSetChanged.
     */
    private ArrayList<QuestionTypeInfo> questionTypes = null;

    /**
     * Constructor.
     * @param context context
     * @param questionTypes question type list
     */
    public QuestionTypeAdapter(Context context, ArrayList<QuestionTypeInfo> questionTypes) {
        super();
        this.context = context;
        this.questionTypes = questionTypes;
    }

    @Override
    public int getCount() {
        return questionTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return questionTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;

        // Child views are looked up once for each inflated row and cached in the holder.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_feedback_question_type_item,
                    null);
            TextView titleView = (TextView) convertView.findViewById(R.id.feedback_question_type_item_title);
            ImageView chooseIcon = (ImageView) convertView.findViewById(R.id.feedback_question_type_item_choose);
            holder = new ItemHolder();
            holder.chooseIcon = chooseIcon;
            holder.titleView = titleView;
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        final QuestionTypeInfo questionType = questionTypes.get(position);
        // Both branches set visibility, because a reused row may still show the icon from a
        // previously chosen entry.
        if (questionType.isChoosed()) {
            holder.chooseIcon.setVisibility(View.VISIBLE);
        } else {
            holder.chooseIcon.setVisibility(View.GONE);
        }       
        
        holder.titleView.setText(questionType.getTitle());
        
        return convertView;
    }

    static class ItemHolder 
    {
        ImageView chooseIcon;
        TextView titleView;
    }
}

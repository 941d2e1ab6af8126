package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.SuperActivity;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;

import java.io.File;
import java.util.List;

/**
 * Folder list with two row types: type 0 is a folder row, any other type is a blank spacer.
 */
public class FolderAdapter extends BaseAdapter
{

    private List<BasicBD> items;

    private Context context;

    public FolderAdapter(final Context context, final List<BasicBD> items)
    {
        this.context = context;
        this.items = items;
    }

    public void setItems(final List<BasicBD> items)
    {
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // getType() must be 0 or 1, because getViewTypeCount reports only two types.
        int type = getItemViewType(position);
        ViewHolder viewHolder;
        View view;
        if (convertView == null)
        {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            // every type other than 0 is a blank item
            if (type != 0)
            {
                return layoutInflater.inflate(R.layout.folder_list_item_blank, null);
            }
            view = layoutInflater.inflate(R.layout.folder_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.folderInfo = (LinearLayout) view.findViewById(R.id.folder_info);
            viewHolder.folderImg = (ImageView) view.findViewById(R.id.folder_img);
            viewHolder.folderName = (TextView) view.findViewById(R.id.folder_name);
            viewHolder.unreadCount = (TextView) view.findViewById(R.id.folder_unread_count);
            viewHolder.itemDivider = view.findViewById(R.id.item_divider);
            view.setTag(viewHolder);
        }
        else
        {
            // A recycled view always matches the row type, so a blank row can be returned as it
            // is.
            if (type != 0)
            {
                return convertView;
            }
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        MailFolderBD item = (MailFolderBD) items.get(position);
        final String folderName = item.getFolderPath();
        // split() takes a regular expression, so a backslash separator must be escaped. For
        // example, with "/" the path "Inbox/Work/Q1" gives three labels.
        String separatorRegEx =  (File.separatorChar == '\\') ? "\\\\" : File.separator ;
        String[] labels = folderName.split(separatorRegEx);
        final int length = labels.length;
        // The label count is 0 only when the path is nothing but separators. In that case a
        // recycled row keeps its previous contents.
        if (length != 0)
        {
            // Indentation stops growing after five levels.
            final int level = (length <= 5) ? length : 5;
            int paddings = 10;
            final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) viewHolder.itemDivider.getLayoutParams();
            if (folderName.equals(MailMainFragment.getInboxPath()))
            {
                viewHolder.folderImg.setImageResource(R.drawable.inbox);
                viewHolder.folderName.setText(R.string.inbox);
                final boolean isSystem = item.isFixedFolder();
                // A fixed inbox aligns its divider at 40 dp like Unread; any other inbox aligns at
                // 10 dp.
                if (isSystem)
                {
                    relativeLayoutParams.leftMargin = (int) (40.0F * (SuperActivity.getSCREEN_DENSITY()));
                }
                else
                {
                    relativeLayoutParams.leftMargin = (int) (10.0F * (SuperActivity.getSCREEN_DENSITY()));
                }
            }
            else if (folderName.equals("Unread"))
            {
                viewHolder.folderImg.setImageResource(R.drawable.unreadbox);
                viewHolder.folderName.setText(R.string.unread);
                relativeLayoutParams.leftMargin = (int) (40.0F * (SuperActivity.getSCREEN_DENSITY()));
            }
            else if (folderName.equals("Flag"))
            {
                viewHolder.folderName.setText(R.string.flag);
                viewHolder.folderImg.setImageResource(R.drawable.favbox);
                relativeLayoutParams.leftMargin = 0;
            }
            else if (folderName.equals(MailMainFragment.getDraftPath()))
            {
                viewHolder.folderImg.setImageResource(R.drawable.draft);
                viewHolder.folderName.setText(R.string.drafts);
                relativeLayoutParams.leftMargin = (int) (10.0F * (SuperActivity.getSCREEN_DENSITY()));
            }
            else if (folderName.equals(MailMainFragment.getOutboxPath()))
            {
                viewHolder.folderImg.setImageResource(R.drawable.outbox);
                viewHolder.folderName.setText(R.string.outbox);
                relativeLayoutParams.leftMargin = (int) (10.0F * (SuperActivity.getSCREEN_DENSITY()));
            }
            else if (folderName.equals(MailMainFragment.getSentPath()))
            {
                viewHolder.folderImg.setImageResource(R.drawable.sent);
                viewHolder.folderName.setText(R.string.sent);
                relativeLayoutParams.leftMargin = (int) (10.0F * (SuperActivity.getSCREEN_DENSITY()));
            }
            else if (folderName.equals(MailMainFragment.getTrashPath()))
            {
                viewHolder.folderImg.setImageResource(R.drawable.mail_deleted);
                viewHolder.folderName.setText(R.string.trash);
                relativeLayoutParams.leftMargin = (int) (10.0F * (SuperActivity.getSCREEN_DENSITY()));
            }
            else
            {
                viewHolder.folderImg.setImageResource(R.drawable.folder);
                int index = 0;
                // A nested folder shows only its last path segment.
                if (folderName.contains(File.separator))
                    index = folderName.lastIndexOf(File.separator) + 1;
                viewHolder.folderName.setText(folderName.substring(index));
                // Divider margin in dp: level 1 is 10, level 2 is 68, level 3 is 88, and the
                // level-5 cap is 128.
                paddings = (level == 1) ? 10 : 20 * (level - 2) + 68;
                relativeLayoutParams.leftMargin = (int) (paddings * SuperActivity.getSCREEN_DENSITY());
            }
            viewHolder.itemDivider.setLayoutParams(relativeLayoutParams);
            // Icon margin in dp: level 1 is 10, level 2 is 28, level 3 is 48, and the level-5 cap
            // is 88. Both margins are scaled by screen density.
            paddings = (level == 1) ? 10 : 20 * (level - 2) + 28;
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.folderImg.getLayoutParams();
            layoutParams.leftMargin = (int) (paddings * SuperActivity.getSCREEN_DENSITY());
            viewHolder.folderImg.setLayoutParams(layoutParams);
            final int unreadCount = item.getUnreadNum();
            // No badge is shown when a folder has no unread mail.
            if (unreadCount == 0)
            {
                viewHolder.unreadCount.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.unreadCount.setVisibility(View.VISIBLE);
                viewHolder.unreadCount.setText("" + unreadCount);
            }
            if(item.isSelectedFolder())
            {
                viewHolder.folderInfo.setBackgroundResource(R.color.item_selected);
            }
            else
            {
                viewHolder.folderInfo.setBackgroundResource(R.drawable.bar_icon_area);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(final int position)
    {
        return ((MailFolderBD) items.get(position)).getType();
    }

    static class ViewHolder
    {
        private LinearLayout folderInfo;
        private ImageView folderImg;
        private TextView folderName;
        private TextView unreadCount;
        private View itemDivider;
    }
}

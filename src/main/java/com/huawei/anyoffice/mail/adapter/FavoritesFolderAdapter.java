package com.huawei.anyoffice.mail.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.fragment.FolderManageFragment;
import com.huawei.anyoffice.mail.utils.MailUtil;

import java.util.List;

/**
 * Adapter for the draggable folder list; every item must be a MailFolderBD.
 */
public class FavoritesFolderAdapter extends BaseAdapter
{
    private List<BasicBD> items;

    private Context context;

    private FragmentManager fragmentManager;

    private boolean editMode;

    public FavoritesFolderAdapter(Context context, List<BasicBD> items, boolean editMode)
    {
        this.context = context;
        this.items = items;
        this.fragmentManager = ((Activity)context).getFragmentManager();
        this.editMode = editMode;
    }

    @Override
    public int getCount()
    {
        if(items == null)
        {
            L.infoWithTag("UI_MAIL_FOLDER", "FavoritesFolderAdapter -> getCount list is null");
            return 0;
        }
        else
        {
            L.infoWithTag("UI_MAIL_FOLDER", "FavoritesFolderAdapter -> getCount size:" + items.size());
            return items.size();
        }
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewItem viewItem = null;
        if(view == null)
        {
            viewItem = new ViewItem();
            view = LayoutInflater.from(context).inflate(R.layout.folder_drag_listview_item, null);
            viewItem.checkOffParent = (LinearLayout)view.findViewById(R.id.check_off_parent);
            viewItem.checkOff = (ImageView)view.findViewById(R.id.check_off);
            viewItem.icon = (ImageView)view.findViewById(R.id.icon);
            viewItem.folderName = (TextView)view.findViewById(R.id.folder_name);
            viewItem.dragHandle = (ImageView)view.findViewById(R.id.drag_handle);
            viewItem.dividerView = view.findViewById(R.id.drag_listview_divider);
            viewItem.defaultTextColor = viewItem.folderName.getTextColors();
            viewItem.defaultBackground = view.getBackground();
            view.setTag(viewItem);
        }
        else
        {
            viewItem = (ViewItem)view.getTag();
        }

        MailFolderBD item = (MailFolderBD)items.get(position);
        String folderName = item.getFolderPath();
        String name = MailUtil.getInstance().getFolderDisplayName(context, folderName);
        viewItem.icon.setImageResource(MailMainActivity.getFolderIcon(folderName));
        viewItem.folderName.setText(name);
        // The last row hides its divider with INVISIBLE rather than GONE, so the row height does
        // not change.
        if(position == items.size() - 1)
        {
            viewItem.dividerView.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewItem.dividerView.setVisibility(View.VISIBLE);
        }

        view.setEnabled(true);
        view.setBackgroundDrawable(viewItem.defaultBackground);
        viewItem.folderName.setTextColor(viewItem.defaultTextColor);

        // In edit mode the check and drag controls are hidden. A folder the management fragment
        // rejects as a target is disabled and greyed out.
        if(editMode)
        {
            viewItem.checkOffParent.setVisibility(View.INVISIBLE);
            viewItem.dragHandle.setVisibility(View.GONE);
            // If no fragment with this tag exists, every row stays enabled.
            FolderManageFragment tempFolderManageFragment = (FolderManageFragment)fragmentManager.findFragmentByTag("FolderManageFragmentTag");
            if(tempFolderManageFragment != null && !tempFolderManageFragment.isValidTarget(folderName))
            {
                view.setEnabled(false);
                view.setBackgroundResource(android.R.color.transparent);
                viewItem.folderName.setTextColor(context.getResources().getColor(R.color.text_gray));
            }
        }
        else
        {
            // System folders ("1") get no check control, so they cannot be toggled.
            if("1".equals(item.getIsSystem()))
            {
                viewItem.checkOffParent.setVisibility(View.INVISIBLE);
            }
            else
            {
                viewItem.checkOffParent.setVisibility(View.VISIBLE);
                viewItem.checkOff.setImageResource(R.drawable.checkon);
            }
            viewItem.dragHandle.setVisibility(View.VISIBLE);
        }
        return view;
    }

    static class ViewItem
    {
        LinearLayout checkOffParent;
        ImageView checkOff;
        ImageView icon;
        TextView folderName;
        ImageView dragHandle;
        View dividerView;
        ColorStateList defaultTextColor;
        Drawable defaultBackground;
    }
}

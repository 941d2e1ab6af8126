/*
 * Fills a contact picker grid with circular avatars, and the last cell always shows a fixed
 * select-head tile instead of a contact. For the other cells, getView first tries a photo from the
 * contact's icon URL through a shared bitmap cache. If there is no photo, a contact without both
 * name and email gets a default head image, and any other contact gets a background drawable from
 * getAvatarResId with the first character of the display name on top. Every branch sets the
 * visibility of all three avatar views, so a recycled cell never keeps the previous contact's
 * look.
 */
package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.ContactMainActivity;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.utils.ContactUtils;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.utils.ParseJsonUtil;

import java.util.List;

public class ContactGridViewAdapter extends BaseAdapter
{
    private Context context;
    
    /**
     * Kept by reference; null is allowed, and getCount then reports an empty grid.
     */
    private List<ContactBD> contacts = null;
    
    private LayoutInflater inflater;
    
    public ContactGridViewAdapter(Context context, List<ContactBD> contacts)
    {
        this.context = context;
        this.contacts = contacts;
        this.inflater = LayoutInflater.from(this.context);
    }
    
    @Override
    public int getCount()
    {
        return  contacts != null ? contacts.size() : 0;
    }
    
    @Override
    public Object getItem(int position)
    {
        return contacts.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The item is read before the last-cell check, so the list's last element must exist even
        // though its data is not displayed.
        ContactBD bean = contacts.get(position);        
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.select_relation_gridview_item, null);
            holder.basicSelectedIcon = (ImageView)convertView.findViewById(R.id.basic_selected_icon);
            holder.definedSelectedIcon = (ImageView)convertView.findViewById(R.id.defined_selected_icon);
            holder.importantSelectedIcon = (ImageView)convertView.findViewById(R.id.isImportant_selected_icon);
            holder.firstNameSelectedIcon = (TextView)convertView.findViewById(R.id.first_name_selected_icon);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // Last position shows the select-head tile, and the bean at that position is not used for
        // display.
        if(position == getCount() - 1)
        {
            holder.basicSelectedIcon.setBackgroundResource(R.drawable.select_head_icon);
            holder.basicSelectedIcon.setVisibility(View.VISIBLE);
            holder.definedSelectedIcon.setVisibility(View.GONE);
            holder.firstNameSelectedIcon.setVisibility(View.GONE);
        }
        else
        {
            String pictureUrl = bean.getIcon();
            if (!TextUtils.isEmpty(pictureUrl))
            {
                // The cache is shared through ParseJsonUtil and keyed by URL. On a miss the image
                // is loaded as a circle and the result is stored, so later binds of the same URL
                // reuse it.
                Bitmap bitmap = ParseJsonUtil.getCache().get(pictureUrl);
                if (bitmap == null)
                {
                    bitmap = HeadImageUtil.getInstance().loadCircleBitmap(pictureUrl);
                    ParseJsonUtil.getCache().put(pictureUrl, bitmap);
                }

                // No image could be produced, so use the same fallbacks as a contact without an
                // icon URL.
                if (bitmap == null)
                {
                    if (TextUtils.isEmpty(bean.getName()) && TextUtils.isEmpty(bean.getEmail()))
                    {
                        Bitmap defaultBitmap =
                            HeadImageUtil.getInstance().toCircleBitmap(
                                BitmapFactory.decodeResource(context.getResources(), R.drawable.head));
                        holder.definedSelectedIcon.setImageBitmap(defaultBitmap);
                        holder.definedSelectedIcon.setVisibility(View.VISIBLE);
                        holder.basicSelectedIcon.setVisibility(View.GONE);
                        holder.firstNameSelectedIcon.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Text tile: a background drawable chosen for the name, with the contact's
                        // first display character drawn over it.
                        int resId = getAvatarResId(bean);
                        String firstCharName = ContactUtils.getInstance().getContactDisplayNameFirstChar(bean);
                        holder.firstNameSelectedIcon.setText(firstCharName);
                        holder.basicSelectedIcon.setBackgroundResource(resId);
                        holder.basicSelectedIcon.setVisibility(View.VISIBLE);
                        holder.definedSelectedIcon.setVisibility(View.GONE);
                        holder.firstNameSelectedIcon.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    holder.definedSelectedIcon.setImageBitmap(bitmap);
                    holder.definedSelectedIcon.setVisibility(View.VISIBLE);
                    holder.basicSelectedIcon.setVisibility(View.GONE);
                    holder.firstNameSelectedIcon.setVisibility(View.GONE);
                }
            }
            else if (TextUtils.isEmpty(bean.getName()) && TextUtils.isEmpty(bean.getEmail()))
            {
                Bitmap defaultBitmap = HeadImageUtil.getInstance().toCircleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.head));
                holder.definedSelectedIcon.setImageBitmap(defaultBitmap);
                holder.definedSelectedIcon.setVisibility(View.VISIBLE);
                holder.basicSelectedIcon.setVisibility(View.GONE);
                holder.firstNameSelectedIcon.setVisibility(View.GONE);
            }
            else
            {
                int resId = getAvatarResId(bean);
                String firstCharName = ContactUtils.getInstance().getContactDisplayNameFirstChar(bean);
                holder.basicSelectedIcon.setBackgroundResource(resId);
                holder.firstNameSelectedIcon.setText(firstCharName);
                holder.basicSelectedIcon.setVisibility(View.VISIBLE);
                holder.definedSelectedIcon.setVisibility(View.GONE);
                holder.firstNameSelectedIcon.setVisibility(View.VISIBLE);
            }
            
            
        }
        // The important marker is hidden in every case.
        holder.importantSelectedIcon.setVisibility(View.GONE);
        
        return convertView;
    }
    
    /**
     * Uses the name's entry in ContactMainActivity's head background map when one exists.
     * Otherwise it asks HeadImageUtil for a drawable for that name and does not store the result
     * here.
     */
    private int getAvatarResId(ContactBD bean)
    {
        
        if (ContactMainActivity.getHeadBgCache().containsKey(bean.getName()))
        {
            return ContactMainActivity.getHeadBgCache().get(bean.getName()).intValue();
        }
        else
        {
            return HeadImageUtil.getInstance().getRandomDrawable(bean.getName());
            
        }
        
    }

    /**
     * Avatar views of one grid cell, cached as the cell's tag: basicSelectedIcon holds a
     * background drawable, definedSelectedIcon a bitmap, and firstNameSelectedIcon the initial
     * text.
     */
    static class ViewHolder
    {
        ImageView basicSelectedIcon;
        
        TextView firstNameSelectedIcon;
        
        ImageView importantSelectedIcon;
        
        ImageView definedSelectedIcon;
        

    }
    
}

/*
 * Supplies image cells for a horizontal grid view: each entry of the caller's list shows either a
 * fixed "add" drawable or a bitmap loaded from its path, downsampled to the square size given at
 * construction. Click and long-click listeners are attached to each image view only when its cell
 * is first inflated, and the cell's position is kept in the image view's tag so one shared
 * listener can tell which entry was touched. Because recycled cells keep the listeners they were
 * built with, setClickListener has to be called before the grid creates its cells.
 */
package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.FeedbackImgInfo;
import com.huawei.anyoffice.mail.utils.BitmapUtil;

import java.util.ArrayList;

/**
 * implements the adapter of horizontal gridview.
 */
public class HorizontalImgAdapter extends BaseAdapter
{
    private Context context = null;
    
    /**
     * Held by reference as passed in, so the caller's later changes to the list show up in
     * getCount and getView the next time the grid lays out.
     */
    private ArrayList<FeedbackImgInfo> imgList = null;
    
    private View.OnLongClickListener longClickListener = null;
    
    private View.OnClickListener clickListener = null;
    
    /**
     * Used as both target width and target height when sampling each bitmap.
     */
    private int imageSize = 0;
    
    /**
     * Caches the image view found in a cell so a recycled cell skips findViewById; stored as the
     * cell's tag.
     */
    private static class ImgHolder
    {
        ImageView image;
    }
    
    public HorizontalImgAdapter(Context context, ArrayList<FeedbackImgInfo> imgList, int size)
    {
        this.context = context;
        this.imgList = imgList;
        this.imageSize = size;
    }
    
    public void setClickListener(View.OnClickListener listener)
    {
        this.clickListener = listener;
    }
    
    @Override
    public int getCount()
    {
        return imgList.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return imgList.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImgHolder holder;
        View view = convertView;
        
        if (view == null)
        {
            view = LayoutInflater.from(context).inflate(R.layout.horizontal_img_item, null);
            ImageView img = (ImageView)view.findViewById(R.id.imgview);
            // The position goes on the image view rather than the cell, because a click listener
            // receives the image view and reads this tag to find the entry.
            img.setTag(position);
            img.setOnClickListener(clickListener);
            img.setOnLongClickListener(longClickListener);
            holder = new ImgHolder();
            holder.image = img;
            view.setTag(holder);
        }
        else
        {
            holder = (ImgHolder)view.getTag();
            // A recycled cell now shows a different entry, so its position tag is refreshed; the
            // listeners set at inflation stay as they were.
            holder.image.setTag(position);
        }
        
        if (imgList.get(position).isAddIcon())
        {
            holder.image.setImageResource(R.drawable.feedback_add_img);
        }
        else
        {
            String path = imgList.get(position).getPath();
            // The bitmap is decoded again on every getView call for that position; this adapter
            // keeps no bitmap cache.
            Bitmap img = BitmapUtil.loadSampledBitmap(path, imageSize, imageSize);
            holder.image.setImageBitmap(img);
        }
        
        return view;
    }
}

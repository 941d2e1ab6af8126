/*
 * Shows a grid of media files from one directory and lets the user pick some of them. Each cell
 * builds the file's absolute path from the directory and the listed name and shows a placeholder.
 * It then loads an image through ImageLoader when mediaType is 3, or decodes a micro video
 * thumbnail otherwise. Tapping a cell toggles its path in the selection list passed in by the
 * caller, updates the tick icon and hands the whole list to MainPhotoActivity.
 */
package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MainPhotoActivity;
import com.huawei.anyoffice.mail.utils.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureGridAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	/**
	 * Replaced by the caller's list in the constructor, so selections made here are seen by the
	 * caller through the same list object.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private Context context;
	private List<String> paths;
	private String directory;
	private int mediaType;

	public PictureGridAdapter(Context context, ArrayList<String> selectedPaths, List<String> dataList, String directory, int mediaType)
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.selectedPaths = selectedPaths;
		this.paths = dataList;
		this.directory = directory;
		this.mediaType = mediaType;
	}

	public int getCount()
	{
		return paths.size();
	}

	public Object getItem(int position)
	{
		return paths.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// For example, directory "/sdcard/DCIM" and name "a.jpg" give "/sdcard/DCIM/a.jpg";
		// selections are stored as these full paths.
		final String path = new File(directory, paths.get(position)).getAbsolutePath();
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.picture_grid_item, null);
			viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.id_item_select);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.id_item_image);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is set first so a recycled cell does not keep showing the previous file
		// while the new one loads.
		viewHolder.image.setImageResource(R.drawable.pictures_no);

		// 3: 图片, 其他: 视频
		if (mediaType == 3)
		{
			viewHolder.loadImage(viewHolder.image, path);
		}
		else
		{
			Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
			viewHolder.image.setImageBitmap(videoThumbnail);
		}

		final ViewHolder finalHolder = viewHolder;
		// A new listener is set on each bind so it captures this cell's path and holder.
		viewHolder.image.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Adding only when the path is absent keeps each path in the list at most once;
				// the context must be a MainPhotoActivity, which receives the full list after each
				// toggle.
				if (selectedPaths.contains(path))
				{
					selectedPaths.remove(path);
					finalHolder.selectIcon.setImageResource(R.drawable.picture_unselected);
				}
				else
				{
					selectedPaths.add(path);
					finalHolder.selectIcon.setImageResource(R.drawable.picture_selected);
				}
				((MainPhotoActivity)context).onPhotosChanged(selectedPaths);
			}
		});

		// The tick is set from the list on every bind, because a recycled cell may still show
		// another file's state.
		if (selectedPaths.contains(path))
		{
			viewHolder.selectIcon.setImageResource(R.drawable.picture_selected);
		}
		else
		{
			viewHolder.selectIcon.setImageResource(R.drawable.picture_unselected);
		}
		return convertView;
	}

	static class ViewHolder
	{
		ImageView selectIcon;
		ImageView image;

		/**
		 * 可用处理器个数加一
		 */
		int threadCount = Runtime.getRuntime().availableProcessors() + 1;

		public void loadImage(ImageView targetView, String path)
		{
			ImageLoader.getInstance(threadCount, ImageLoader.Type.LIFO).loadImage(path, targetView);
		}
	}
}

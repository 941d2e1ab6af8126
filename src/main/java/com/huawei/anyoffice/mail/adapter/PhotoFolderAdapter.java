/*
 * Shows one row per media folder with its name, item count and cover. When viewType is 3, the
 * count uses the image string and the cover, the folder's first file, is loaded through
 * ImageLoader in LIFO mode. Any other viewType uses the video string and decodes a micro video
 * thumbnail of that first file directly in getView. Rows are recycled through a holder stored in
 * each row's tag.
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
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.ImageFloder;
import com.huawei.anyoffice.mail.utils.ImageLoader;

import java.util.List;

// 图片文件夹的列表显示 Adapter
public class PhotoFolderAdapter extends BaseAdapter
{
	private LayoutInflater inflater; // 视图容器
	/**
	 * A value of 3 selects image folders; any other value selects video folders.
	 */
	private int viewType;
	private List<ImageFloder> floders;
	private Context context = null;

	public PhotoFolderAdapter(Context context, List<ImageFloder> floders, int viewType)
	{
		this.context = context;
		this.floders = floders;
		this.inflater = LayoutInflater.from(context);
		this.viewType = viewType;
	}

	public int getCount()
	{
		return floders.size();
	}

	public Object getItem(int position)
	{
		return floders.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// A row is inflated only when there is no view to reuse; otherwise the cached holder is
		// read back from the view's tag.
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.photofloder_item, null);
			viewHolder.folderName = (TextView) convertView.findViewById(R.id.folderName);
			viewHolder.folderSize = (TextView) convertView.findViewById(R.id.folderSize);
			viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.imageView);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImageFloder imageFloder = floders.get(position);

		viewHolder.folderName.setText(imageFloder.getName());

		// 3: 图片文件夹, 其他: 视频文件夹
		if (this.viewType == 3)
		{
			viewHolder.folderSize.setText(context.getResources().getString(R.string.image_size, imageFloder.getCount()));
			viewHolder.loadImage(viewHolder.coverImage, imageFloder.getFirstImagePath());
		}
		else
		{
			viewHolder.folderSize.setText(context.getResources().getString(R.string.vedio_size, imageFloder.getCount()));
			// Decoded synchronously on the thread calling getView; a null result leaves the cover
			// empty.
			Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(imageFloder.getFirstImagePath(),
					MediaStore.Images.Thumbnails.MICRO_KIND);
			viewHolder.coverImage.setImageBitmap(videoThumbnail);
		}
		return convertView;
	}

	static class ViewHolder
	{
		/** 文件夹名称 */
		TextView folderName;

		/** 文件夹大小 */
		TextView folderSize;

		/** 封面图片 */
		ImageView coverImage;

		/** 可用处理器个数加一 */
		int threadCount = Runtime.getRuntime().availableProcessors() + 1;

		/** 加载图片 */
		public void loadImage(ImageView targetView, String path)
		{
			// The thread count and the LIFO type are passed on every call; on a four-core device,
			// for example, the count is 5.
			ImageLoader.getInstance(threadCount, ImageLoader.Type.LIFO).loadImage(path, targetView);
		}
	}
}

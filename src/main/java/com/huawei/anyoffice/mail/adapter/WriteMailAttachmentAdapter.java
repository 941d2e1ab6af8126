/*
 * Shows the attachments of a mail being written. Each row has a type-and-status icon, a name that
 * spills onto a second line, a size and a progress indicator. The icon comes from the file
 * extension and the status code, where "1", "2" and "3" pick distinct icons and any other code
 * picks a not-downloaded icon. A size below zero shows an undefined-size text and an indeterminate
 * icon. Otherwise the progress bar shows the downloaded share while the status is "2" or "3". The
 * remove button asks WriteMailActivity to drop the attachment, hides the attachment area once this
 * list is empty and redraws.
 */
package com.huawei.anyoffice.mail.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.utils.FileSizeSwitch;

import java.util.List;

/**
 * The adapter of mail attachments.
 * 
 */
public class WriteMailAttachmentAdapter extends BaseAdapter {
	private WriteMailActivity activity;
    private String logPrefix = "WriteMailAttachmentAdapter -> ";
    
	/**
	 * Stored by reference; the remove handler reads its size after the activity has removed an
	 * item.
	 */
	private List<AttachmentBD> attachments = null;	
	/**
	 * This field is shared by all rows. It holds the last second-line text computed in
	 * ellipsizeOverflow.
	 */
	private CharSequence ellipsizedName = "";

	public WriteMailAttachmentAdapter(WriteMailActivity activity, List<AttachmentBD> attachments) {
		this.attachments = attachments;  
        this.activity = activity;
	}

	@Override
	public int getCount() {
		return attachments.size();
	}

	@Override
	public Object getItem(int position) {
		return attachments.get(position);
	}

	@Override
	public long getItemId(int positon) {
		return positon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(activity);
    
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.write_mail_attachment_item, null);
			holder.fileTypeIcon = (ImageView) convertView.findViewById(R.id.attachment_file_type_img);
			holder.nameView = (TextView) convertView.findViewById(R.id.attachment_name);
			holder.nameView2 = (TextView) convertView.findViewById(R.id.attachment_name2);
			holder.sizeView = (TextView) convertView.findViewById(R.id.attachment_size);
			holder.downloadProgress = (ProgressBar) convertView.findViewById(R.id.download_progress);
			holder.unknownProgressIcon = (ImageView) convertView.findViewById(R.id.unknow_download_progress);
			holder.removeButton = (ImageView) convertView.findViewById(R.id.remove_img);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final AttachmentBD attachment = attachments.get(position);
		
		// 删除按钮携带对应的附件
		holder.removeButton.setTag(attachment);
		
		final String name = attachment.getFileName();
		// Read again from the list; it comes from the same entry as attachment.
		final String status = attachments.get(position).getStatus();
		holder.nameView.setText(name);
		
		// Every status measures its own name for the second line.
		ellipsizeOverflow(holder.nameView, holder.nameView2);

		// 设置附件图标
		setFileTypeIcon(holder.fileTypeIcon, status, name);

		final String fileSize = attachment.getSize();

		// 设置附件下载状态
		if (Integer.parseInt(fileSize) < 0) {
			holder.sizeView.setText(activity.getResources().getString(R.string.undefined_size));
			// Passing "0" only keeps updateProgressVisibility from skipping; the image branch
			// ignores value and max.
			updateProgressVisibility(holder.unknownProgressIcon, status, "0", "0");
		} else {
			final String sizeText = FileSizeSwitch.getInstance().formatSize(Long.parseLong(fileSize), false);
			holder.sizeView.setText(sizeText);
			// The current and total sizes feed the percentage shown on the bar.
			updateProgressVisibility(holder.downloadProgress, status, attachment.getCurrentSize(), fileSize);
		}

		// 设置可以去除附件按钮
		holder.removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's tag is reset on every bind, so it names the attachment of the row
				// that is showing now.
				activity.removeAttachment((AttachmentBD) v.getTag());

				// The empty check reads this adapter's list right after the removal call.
				if (attachments.size() <= 0) {
					activity.setAttachmentsVisible(false);
				}
				WriteMailAttachmentAdapter.this.notifyDataSetChanged();
			}
		});

		return convertView;
	}

	/** 名称超过一行时, 把第一行之后的部分中间省略后显示在第二个文本框. */
	private void ellipsizeOverflow(final TextView nameView, final TextView nameView2) {
		// Width and line count are known only after layout, so the split is done just before
		// drawing. The listener removes itself, so it runs once per bind. For example, if line one
		// ends at index 20 of a 50-character name, characters 20 to 49 are shortened in the middle
		// to fit nameView's width and placed in nameView2. A one-line name clears nameView2.
		nameView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				nameView.getViewTreeObserver().removeOnPreDrawListener(this);
				// The width in pixels serves as the space available to the shortened second line.
				int columns = nameView.getWidth();

				if (nameView.getLineCount() > 1) {
					// getLineEnd(0) is the offset just past the last character that fits on the
					// first line.
					final int lineEndIndex = nameView.getLayout().getLineEnd(0);
					L.infoWithTag("UI_MAIL_WR", logPrefix + "onPreDraw lineEndIndex:" + lineEndIndex);
					final String text = nameView.getText().toString();
					final String ellipsizedText = text.substring(lineEndIndex);
					ellipsizedName = TextUtils.ellipsize(ellipsizedText, nameView2.getPaint(), columns, TextUtils.TruncateAt.MIDDLE);
					nameView2.setText(ellipsizedName);
				} else {
					nameView2.setText("");
				}
				// Returning true lets the current frame draw.
				return true;
			}
		});
	}

	/**
	 * Picks the icon from the text after the last dot, compared case-sensitively, so "Plan.DOCX"
	 * gets the default set. A name ending in a dot gives an empty extension and the default set.
	 * An empty or null name leaves the icon unchanged, which on a recycled row is the previous
	 * attachment's icon.
	 */
	private void setFileTypeIcon(ImageView targetView, String status, String name) {
		if (!TextUtils.isEmpty(name)) {
			int pos = name.lastIndexOf(".");
			int length = name.length();
			// With no extension, the default icons are chosen by status.
			if (-1 == pos) {
				if (status.equals("1")) {
					targetView.setImageResource(R.drawable.default_download);
				} else if (status.equals("2")) {
					targetView.setImageResource(R.drawable.default_downloading);
				} else if (status.equals("3")) {
					targetView.setImageResource(R.drawable.default_pause);
				} else {
					targetView.setImageResource(R.drawable.default_not_download);
				}
			} else {
				String substring = name.substring(pos + 1, length);
				if (substring.equals("doc") || substring.equals("docx")) {
					if (status.equals("1")) {
						targetView.setImageResource(R.drawable.doc_download);
					} else if (status.equals("2")) {
						targetView.setImageResource(R.drawable.doc_downloading);
					} else if (status.equals("3")) {
						targetView.setImageResource(R.drawable.doc_pause);
					} else {
						targetView.setImageResource(R.drawable.doc_not_download);
					}
				} else if (substring.equals("ppt") || substring.equals("pptx")) {
					if (status.equals("1")) {
						targetView.setImageResource(R.drawable.ppt_download);
					} else if (status.equals("2")) {
						targetView.setImageResource(R.drawable.ppt_downloading);
					} else if (status.equals("3")) {
						targetView.setImageResource(R.drawable.ppt_pause);
					} else {
						targetView.setImageResource(R.drawable.ppt_not_download);
					}
				} else if (substring.equals("xls") || substring.equals("xlsx")) {
					if (status.equals("1")) {
						targetView.setImageResource(R.drawable.xls_download);
					} else if (status.equals("2")) {
						targetView.setImageResource(R.drawable.xls_downloading);
					} else if (status.equals("3")) {
						targetView.setImageResource(R.drawable.xls_pause);
					} else {
						targetView.setImageResource(R.drawable.xls_not_download);
					}
				} else if (substring.equals("txt")) {
					if (status.equals("1")) {
						targetView.setImageResource(R.drawable.txt_download);
					} else if (status.equals("2")) {
						targetView.setImageResource(R.drawable.txt_downloading);
					} else if (status.equals("3")) {
						targetView.setImageResource(R.drawable.txt_pause);
					} else {
						targetView.setImageResource(R.drawable.txt_not_download);
					}
				} else {
					if (status.equals("1")) {
						targetView.setImageResource(R.drawable.default_download);
					} else if (status.equals("2")) {
						targetView.setImageResource(R.drawable.default_downloading);
					} else if (status.equals("3")) {
						targetView.setImageResource(R.drawable.default_pause);
					} else {
						targetView.setImageResource(R.drawable.default_not_download);
					}
				}
			}
		}
	}

	/**
	 * Does nothing when value is empty, so the indicator keeps whatever visibility the recycled
	 * row had. An ImageView is only shown or hidden, while a ProgressBar is also given a
	 * percentage.
	 */
	private void updateProgressVisibility(View targetView, String status, String value, String max) {
		if (!TextUtils.isEmpty(value)) {
			if (targetView instanceof ImageView) {
				if (status.equals("2") || status.equals("3")) {
					targetView.setVisibility(View.VISIBLE);
				} else {
					targetView.setVisibility(View.GONE);
				}
			} else {
				if (status.equals("2") || status.equals("3")) {
					// value*100 is computed as a long, so sizes above Integer.MAX_VALUE / 100,
					// about 21 million, do not overflow before the division; for example, 512 of
					// 2048 gives 25.
					targetView.setVisibility(View.VISIBLE);
					((ProgressBar) targetView).setProgress((int) (Integer.parseInt(value) * 100L / Integer.parseInt(max)));
				} else {
					targetView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Caches row views in the row's tag; nameView2 receives the part of the name that does not fit
	 * on nameView's first line.
	 */
	static class ViewHolder {
		ImageView fileTypeIcon;
		TextView nameView, nameView2;
		TextView sizeView;
		ProgressBar downloadProgress;
		ImageView unknownProgressIcon;
		ImageView removeButton;
	}
}

/*
 * Binds a list of attachment records to rows that show a file-type icon, the file name over up to
 * two lines, a formatted size and a download progress view. getView recycles rows through a
 * ViewHolder stored as the row's tag. It reads name, status, size and current size from the record
 * at that position and passes them to three helpers. setFileTypeIcon picks a drawable from the
 * extension and status, ellipsizeSecondLine splits a long name across two text views once layout
 * is known, and setProgressBarVisibility drives either a determinate bar or an indeterminate
 * image. The status strings "1", "2" and "3" steer both the icon and the progress views, and any
 * other value gets the not-downloaded icon and a hidden progress view.
 */
package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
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
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.utils.FileSizeSwitch;

import java.util.ArrayList;

/**
 * Attachment information adapter
 * 
 */
public class AttachmentAdapter extends BaseAdapter
{
    private Context context;
    
    /**
     * Kept by reference rather than copied, so changes the caller makes to this list are what
     * getCount and getView read on the next pass.
     */
    private ArrayList<AttachmentBD> attachments;
    
    private LayoutInflater inflater;
    
    private String logPrefix = "AttachmentAdapter -> ";
    
    /**
     * Record of the row most recently bound by getView; it is overwritten on every call and read
     * only within that same call.
     */
    private AttachmentBD currentAttachment;
    
    public AttachmentAdapter(Context context, ArrayList<AttachmentBD> attachments)
    {
        this.context = context;
        this.attachments = attachments;
        this.inflater = LayoutInflater.from(this.context);
    }
    
    @Override
    public int getCount()
    {
        return attachments.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return attachments.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so an id follows the row slot rather than a particular
        // attachment.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // No recycled row is available, so inflate one and cache its child views in a ViewHolder
        // tag; later binds then skip the findViewById lookups.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.read_write_mail_attach_item,
                null);
            holder.fileTypeIcon = (ImageView)convertView.findViewById(R.id.file_type);
            holder.fileName = (TextView)convertView.findViewById(R.id.file_name);
            holder.fileName2 = (TextView)convertView.findViewById(R.id.file_name2);
            holder.fileSize = (TextView)convertView.findViewById(R.id.file_size);
            holder.downloadProgress = (ProgressBar)convertView.findViewById(R.id.download_progress);
            holder.unknownDownloadProgress = (ImageView)convertView.findViewById(R.id.unknow_download_progress);
            convertView.setTag(holder);
        }
        else
        {
            // Recycled row: reuse the cached child views, which the code below rebinds for this
            // position.
            holder = (ViewHolder)convertView.getTag();
        }
        currentAttachment = attachments.get(position);
        String fileName = currentAttachment.getFileName();
        String status = currentAttachment.getStatus();
        
        setFileTypeIcon(holder.fileTypeIcon, status, fileName);
        
        holder.fileName.setText(fileName);
        // Runs after setText so the deferred pre-draw callback measures the new name rather than
        // the previous row's text.
        ellipsizeSecondLine(holder.fileName, holder.fileName2);
        
        String size = currentAttachment.getSize();
        // A negative size marks an unknown length, and size must parse as a long or parseLong
        // throws. The indeterminate image then stands in for the bar, and its branch of
        // setProgressBarVisibility never reads the two "0" sizes passed in.
        if (Long.parseLong(size) < 0)
        {
            holder.fileSize.setText(context.getResources().getString(R.string.unknown_attchment_size));
            holder.downloadProgress.setVisibility(View.GONE);
            setProgressBarVisibility(
                holder.unknownDownloadProgress,
                status,
                "0",
                "0");
        }
        else
        {
            // Known size: format it, hide the indeterminate image and let the determinate bar show
            // currentSize as a percentage of size.
            holder.fileSize.setText(FileSizeSwitch.getInstance().formatSize(
                Long.parseLong(size),
                false));
            holder.unknownDownloadProgress.setVisibility(View.GONE);
            setProgressBarVisibility(
                holder.downloadProgress,
                status,
                currentAttachment.getCurrentSize(),
                size);
        }
        return convertView;
    }
    
    /**
     * Line count and line end exist only after layout, so the work waits for the next pre-draw
     * pass of the first view. The listener removes itself first, so it runs once per bind, and
     * returning true lets that frame draw. For example, if the first view wraps after character
     * 30, the text from index 30 on is middle-ellipsized to the first view's width using the
     * second view's paint and shown in the second view.
     */
    private void ellipsizeSecondLine(final TextView firstView,
        final TextView secondView)
    {
        firstView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw()
            {
                firstView.getViewTreeObserver().removeOnPreDrawListener(this);
                
                if (firstView.getLineCount() > 1)
                {
                    int lineEndIndex = firstView.getLayout().getLineEnd(0);
                    L.infoWithTag(
                        "UI_MAIL_WR",
                        logPrefix + "onPreDraw lineEndIndex:" + lineEndIndex);
                    CharSequence ellipsizeStr = TextUtils.ellipsize(
                        firstView.getText().toString().substring(lineEndIndex),
                        secondView.getPaint(),
                        firstView.getWidth(),
                        TextUtils.TruncateAt.MIDDLE);
                    secondView.setText(ellipsizeStr);
                }
                else
                {
                    // Single-line name: clear the second view so a recycled row does not keep the
                    // tail of an earlier, longer name.
                    secondView.setText("");
                }
                return true;
            }
        });
    }
    
    /**
     * Picks one of five icon families (doc/docx, ppt/pptx, xls/xlsx, txt, default) from the text
     * after the last dot. Within a family the status chooses the drawable: "2" downloading, "3"
     * paused, "1" the download drawable, and anything else not downloaded. Matching is
     * case-sensitive, so "REPORT.DOC" uses the default family, and "a.tar.gz" yields "gz", which
     * is also default. An empty or null name leaves the icon unchanged. status must be non-null
     * because equals is called on it.
     */
    private void setFileTypeIcon(ImageView iconView, String status,
        String fileName)
    {
        if (!TextUtils.isEmpty(fileName))
        {
            int index = fileName.lastIndexOf(".");
            // No dot anywhere in the name: use the default family.
            if (index == -1)
            {
                if (status.equals("2"))
                {
                    iconView.setImageResource(R.drawable.default_downloading);
                }
                else if (status.equals("3"))
                {
                    iconView.setImageResource(R.drawable.default_pause);
                }
                else if (status.equals("1"))
                {
                    iconView.setImageResource(R.drawable.default_download);
                }
                else
                {
                    iconView.setImageResource(R.drawable.default_not_download);
                }
            }
            else
            {
                // The extension is everything after the last dot, so a name ending in a dot gives
                // an empty string and falls to the default family.
                String str = fileName.substring(index + 1);
                if (str.equals("doc") || str.equals("docx"))
                {
                    if (status.equals("2"))
                    {
                        iconView.setImageResource(R.drawable.doc_downloading);
                    }
                    else if (status.equals("3"))
                    {
                        iconView.setImageResource(R.drawable.doc_pause);
                    }
                    else if (status.equals("1"))
                    {
                        iconView.setImageResource(R.drawable.doc_download);
                    }
                    else
                    {
                        iconView.setImageResource(R.drawable.doc_not_download);
                    }
                }
                else if (str.equals("ppt") || str.equals("pptx"))
                {
                    if (status.equals("2"))
                    {
                        iconView.setImageResource(R.drawable.ppt_downloading);
                    }
                    else if (status.equals("3"))
                    {
                        iconView.setImageResource(R.drawable.ppt_pause);
                    }
                    else if (status.equals("1"))
                    {
                        iconView.setImageResource(R.drawable.ppt_download);
                    }
                    else
                    {
                        iconView.setImageResource(R.drawable.ppt_not_download);
                    }
                }
                else if (str.equals("xls") || str.equals("xlsx"))
                {
                    if (status.equals("2"))
                    {
                        iconView.setImageResource(R.drawable.xls_downloading);
                    }
                    else if (status.equals("3"))
                    {
                        iconView.setImageResource(R.drawable.xls_pause);
                    }
                    else if (status.equals("1"))
                    {
                        iconView.setImageResource(R.drawable.xls_download);
                    }
                    else
                    {
                        iconView.setImageResource(R.drawable.xls_not_download);
                    }
                }
                else if (str.equals("txt"))
                {
                    if (status.equals("2"))
                    {
                        iconView.setImageResource(R.drawable.txt_downloading);
                    }
                    else if (status.equals("3"))
                    {
                        iconView.setImageResource(R.drawable.txt_pause);
                    }
                    else if (status.equals("1"))
                    {
                        iconView.setImageResource(R.drawable.txt_download);
                    }
                    else
                    {
                        iconView.setImageResource(R.drawable.txt_not_download);
                    }
                }
                else
                {
                    if (status.equals("2"))
                    {
                        iconView.setImageResource(R.drawable.default_downloading);
                    }
                    else if (status.equals("3"))
                    {
                        iconView.setImageResource(R.drawable.default_pause);
                    }
                    else if (status.equals("1"))
                    {
                        iconView.setImageResource(R.drawable.default_download);
                    }
                    else
                    {
                        iconView.setImageResource(R.drawable.default_not_download);
                    }
                }
            }
        }
    }
    
    // The progress views are shown only while the status is
    // "2" (downloading) or "3" (paused)
    private void setProgressBarVisibility(View progressbar, String status,
        String currentSize, String totalSize)
    {
        // The indeterminate image has no progress value, so only its visibility follows the
        // status, and the two size arguments are ignored.
        if (progressbar instanceof ImageView)
        {
            if ((status.equals("2") || status.equals("3")))
            {
                progressbar.setVisibility(View.VISIBLE);
            }
            else
            {
                progressbar.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if ((status.equals("2") || status.equals("3")))
            {
                // These guards run before the bar is made visible. A zero or unparseable total
                // returns early and leaves the bar's visibility and progress as they were, which
                // also keeps the division below from dividing by zero.
                if (!TextUtils.isEmpty(totalSize))
                {
                    try
                    {
                        if (Integer.parseInt(totalSize.trim()) == 0)
                        {
                            L.infoWithTag(
                                "UI_MAIL_WR",
                                logPrefix
                                    + "setProgressBarVisibility totalSize is zero");
                            return;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        L.logWithLevel(1, logPrefix
                            + "setProgressBarVisibility NumberFormatException");
                        return;
                    }
                    // Percentage computed in long arithmetic, then cast to int. For example,
                    // current 512 and total 2048 give 512 * 100 / 2048 = 25.
                    progressbar.setVisibility(View.VISIBLE);
                    // An empty current size leaves the bar visible with whatever progress it
                    // already had.
                    if (!TextUtils.isEmpty(currentSize.trim()))
                    {
                        ((ProgressBar)progressbar).setProgress((int)(Integer.parseInt(currentSize)
                            * 100L / Integer.parseInt(totalSize)));
                    }
                }
                else
                {
                    // An empty total while downloading or paused is only logged, and the bar is
                    // left unchanged.
                    L.infoWithTag(
                        "UI_MAIL_WR",
                        logPrefix
                            + "setProgressBarVisibility totalSize is null");
                }
            }
            else
            {
                // Not in progress: hide the bar but keep its layout space, then reset the value so
                // a recycled row does not start from an earlier attachment's percentage.
                progressbar.setVisibility(View.INVISIBLE);
                // Clear progress bar
                ((ProgressBar)progressbar).setProgress(0);
            }
        }
    }
    
    
    /**
     * Child views of one inflated row, stored as the row's tag so that recycled rows skip view
     * lookups.
     */
    static class ViewHolder
    {
        ImageView fileTypeIcon;
        
        TextView fileName;
        
        // shows the part of the file name beyond the first line
        TextView fileName2;
        
        TextView fileSize;
        
        ProgressBar downloadProgress;
        
        /**
         * Indeterminate indicator shown instead of downloadProgress when the attachment size is
         * unknown.
         */
        ImageView unknownDownloadProgress;
    }
    
}

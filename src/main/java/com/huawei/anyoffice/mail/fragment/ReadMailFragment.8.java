package com.huawei.anyoffice.mail.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.activity.SuperActivity;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.ImageDownloadBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.fsm.SvnFile;
import com.huawei.anyoffice.mail.fsm.SvnFileInputStream;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.view.ReadCapsuleContainer;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReadMailFragment extends MailSuperFragment
{
    private static final String STR_LOG_TAG = "ReadMailFragment -> ";
    
    private static final int UPDATE_TEXT_ATTACH = 0;
    
    private static final int ATTACH_ACTION = 2;
    
    private static final int ATTACH_ERROR_TOAST = 3;
    
    private static final int LOAD_MAIL_DETAIL_MESSAGE = 5;
    
    private static final int LOAD_MAIL_PICTURE_MESSAGE = 6;
    
    private static final int REFRESH_HANDLER_END = 7;
    
    private static final int UPDATE_IMAP_ATTACH_PROGRESS = 8;
    
    private static final String STR_LOG_UI_MAIL_WR = "UI_MAIL_WR";
    
    private MailListItemBD mailListItem = new MailListItemBD();
    
    private int fromAction = 6;
    
    /**
     * Static fields are shared by every instance of this fragment.
     */
    private static String currentMailUid;
    
    private boolean resumed = true;
    
    private static TextView subjectView;
    
    private static long detailRequestTime = 0L;
    
    private static long lastLoadEndTime = 0L;
    
    private static String failedMailUid;
    
    public static final String BUNDLE_DATA_ATTACH_BD = "attachBD";
    
    public static final String BUNDLE_DATA_ATTACHMENT = "attachment";
    

    public ArrayList<AttachmentBD> forwardQueue;
    
  
    public ArrayList<AttachmentBD> attachmentList;

    private Button actionButton;
 
    private int attachmentPosition = 0;

    /**
     * Volatile so that a value written on one thread is seen by the thread loading image
     * resources.
     */
    private volatile boolean fileDownloaded = true;
    
    private final Handler handler6 = new ReadMailHandler(this);
    
    public ArrayList<AttachmentBD> downloadedAttachments;

  
    public ArrayList<AttachmentBD> attachmentDownloadQueue;
    
    private LinearLayout bodyLayout;
    
    private ImageView flagIcon;
    
    private ImageView attachIcon;
    
    private ImageView loadingIcon;
    
    private AlertDialog progressDialog;
    
    private View rootView;
    
    private View headerView;
    
    private View footerView;
    
    private ReadCapsuleContainer capsuleContainer;
    
    private Widget toastWidget = null;
    
    /**
     * Holds the fragment weakly so pending messages do not keep it alive. Messages that arrive
     * after it is collected are logged and dropped.
     */
    private static class ReadMailHandler extends Handler
    {
        private WeakReference<ReadMailFragment> weakReadMailFragment;
        
        public ReadMailHandler(ReadMailFragment readMailFragment)
        {
            weakReadMailFragment = new WeakReference<ReadMailFragment>(readMailFragment);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            if (weakReadMailFragment == null)
            {
               
                L.logWithTag(3, STR_LOG_TAG, "ReadMailHandler -> handleMessage weakReadMailFragment is null");
                return;
            }
            
            ReadMailFragment readMailFragment = weakReadMailFragment.get();
            if (readMailFragment == null)
            {
              
                L.logWithTag(3, STR_LOG_TAG, "ReadMailHandler -> handleMessage readMailFragment is null");
                return;
            }
            switch (msg.what)
            {
            case LOAD_MAIL_DETAIL_MESSAGE:
                // refresh read mail
                readMailFragment.refreshReadMail((MailDetailBD)msg.obj);
                break;
            case LOAD_MAIL_PICTURE_MESSAGE:
                // reloadReadMailContent is executed after the mail pictures are downloaded.
                readMailFragment.reloadReadMailContent((ImageDownloadBD)msg.obj);
                break;
            case REFRESH_HANDLER_END:
                // Ends the refresh by hiding the loading icon and the toast message.
                readMailFragment.loadingIcon.setVisibility(View.GONE);
                readMailFragment.toastWidget.hideMessage();
                break;
            case ATTACH_ERROR_TOAST:
                if (readMailFragment.attachmentDownloadQueue != null && readMailFragment.attachmentDownloadQueue.size() > 0)
                {
                    L.infoWithTag("Attachment", "attachUpdateHandler->attachmentDownloadQueue.size = "
                        + readMailFragment.attachmentDownloadQueue.size());
                    String errorFlag = (String)msg.obj;
                    // The failed attachment is always the head of the download queue. It is
                    // removed and its download cancelled before its state is updated.
                    AttachmentBD failedAttachment =
                        readMailFragment.attachmentDownloadQueue.remove(0);
                    MailBSImpl.getInstance().cancelDownload(failedAttachment.getAttachID(),readMailFragment, true);
                    // For error "1003" the state is updated with no toast. Every other code also
                    // shows the error toast.
                    if (errorFlag.equals("1003"))
                    {    
                            readMailFragment.updateAttachmentState(failedAttachment);
                    }
                    else
                    {
                        readMailFragment.updateAttachmentState(failedAttachment);
                        readMailFragment.showAttachmentErrorToast((String)msg.obj);
                    }
                }
                else if (readMailFragment.attachmentPosition != 0
                    || (readMailFragment.forwardQueue != null && readMailFragment.forwardQueue.size() > 0))
                {
                    L.infoWithTag("Attachment", "attachUpdateHandler->replyForwardQueue size = "
                        + readMailFragment.forwardQueue.size() + " replyForwardFromFlag = "
                        + readMailFragment.attachmentPosition);
                    if (((String)msg.obj).equals("1003"))
                    {

                        // On "1003" with a pending position, the next queued forward attachment is
                        // resumed, or the download is confirmed again when the queue is empty.
                        if (readMailFragment.attachmentPosition != 0)
                        {
                            if (readMailFragment.forwardQueue.size() > 0)
                            {
                                readMailFragment.continueAttachmentQueue();
                            }
                            else
                            {
                                readMailFragment.confirmAttachmentDownload(readMailFragment.attachmentPosition);
                            }                            
                        }
                        
                    }
                    else
                    {
                        // On any other error the forward flow is abandoned. The queue is cleared
                        // and the write screen opened only while the progress dialog is still
                        // showing.
                        readMailFragment.attachmentPosition = 0;
                        if (readMailFragment.progressDialog != null
                            && readMailFragment.progressDialog.isShowing())
                        {
                            readMailFragment.forwardQueue.clear();
                            readMailFragment.hideAttachmentDialog();
                            readMailFragment.startWriteActivity(readMailFragment.fromAction, true);
                        }
                    }
                }
                else
                {
                    L.infoWithTag("Attachment", "attachUpdateHandler->do nothing");
                }
                break;
                // send a request to download attachments
            case ATTACH_ACTION:
                readMailFragment.continueAttachmentQueue();
                break;
            case UPDATE_TEXT_ATTACH:
                AttachmentBD updateAttachment = (AttachmentBD)msg.obj;
                // While forward attachments are queued, progress goes to the dialog. Otherwise
                // only the size shown in the attachment list is updated.
                if (readMailFragment.forwardQueue.size() > 0)
                {
                    readMailFragment.updateDownloadProgress(updateAttachment);
                }
                else
                {
                    readMailFragment.updateAttachmentSize(updateAttachment);
                }
                break;

            case UPDATE_IMAP_ATTACH_PROGRESS:
                L.infoWithTag("Attachment", "UPDATE_IMAP_ATTACH_PROGRESS ReadMailHandler");
                AttachmentBD dialogAttachment = null;
                // The dialog attachment and the progress attachment travel under two separate
                // bundle keys. If the first is missing, neither the dialog nor the progress update
                // happens.
                dialogAttachment = (AttachmentBD)msg.getData().getSerializable(BUNDLE_DATA_ATTACH_BD);
                if (dialogAttachment == null)
                {
                    L.logWithLevel(1, "attachment bd is null");
                    return;
                }
                readMailFragment.showAttachmentDialog(dialogAttachment);

                AttachmentBD imapAttachBD = (AttachmentBD) msg.getData()
                    .getSerializable(BUNDLE_DATA_ATTACHMENT);
                // Posting the progress through the handler makes it run after the dialog is shown,
                // behind any messages already queued.
                Message updateMsg =
                    readMailFragment.handler6.obtainMessage(UPDATE_TEXT_ATTACH, imapAttachBD);
                updateMsg.obj = imapAttachBD;
                updateMsg.sendToTarget();
                break;
                
            default:
                break;
            }
        }
    };
    
    private WebResourceResponse getSourceFileResource(String fileName, String path)
    {
        SvnFile sourceFile = new SvnFile(fileName);
        WebResourceResponse remoteResourceResponse = null;
        if (!sourceFile.exists())
        {
            L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getSourceFileResource source file not exist");
            return remoteResourceResponse;
        }
        // A missing or empty source file yields null.
        if (sourceFile.length() <= 0)
        {
            L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getSourceFileResource source file length < 0");
            return remoteResourceResponse;
        }
        // The whole file is read into one array sized from its length. The same array backs the
        // returned response and is passed to the compress thread.
        byte[] byteArr = new byte[(int)sourceFile.length()];
        ByteArrayInputStream inputStream = null;
        SvnFileInputStream fileInputStream = null;
        try
        {
            long startTime = System.currentTimeMillis();
            fileInputStream = new SvnFileInputStream(fileName);

            // Returns null while fileDownloaded is false, even though the file exists and is not
            // empty.
            if (!fileDownloaded)
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getSourceFileResource file is not downloaded");
            }
            else if (fileInputStream.read(byteArr) != -1)
            {
                L.infoWithTag("BitmapCompress", "ReadMailFragment->getSourceFileResource read file success");
                inputStream = new ByteArrayInputStream(byteArr);
                remoteResourceResponse = new WebResourceResponse("image/*", "utf-8", inputStream);
                BitmapFactory.Options mDecodeOptions = new BitmapFactory.Options();
                // Only when downsampling or the memory check applies is a thumbnail written in the
                // background. The original bytes are still returned at once.
                if (canCompressFile(byteArr, mDecodeOptions))
                {
                    // 异步压缩
                    CompressThread compressThread = new CompressThread(byteArr, path, mDecodeOptions);
                    compressThread.start();

                }
                else
                {
                    L.infoWithTag("BitmapCompress",
                        "ReadMailFragment->getSourceFileResource source file need not compress");
                }
            }
            else
            {
                L.infoWithTag("BitmapCompress", "ReadMailFragment->getSourceFileResource read file failure");
            }
            logElapsedTime(startTime, "getPicture");
        }
        catch (FileNotFoundException e)
        {
            L.infoWithTag("BitmapCompress", "ReadMailFragment->getSourceFileResource FileNotFoundException");
        }
        catch (Throwable e)
        {
            L.infoWithTag("BitmapCompress", "ReadMailFragment->getSourceFileResource Throwable");
        }
        finally
        {
            try
            {
                if (fileInputStream != null)
                {
                    fileInputStream.close();
                }
                if (inputStream != null)
                {
                    // ByteArrayInputStream.close has no effect, so the stream handed to the
                    // WebResourceResponse stays readable after this finally block runs.
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getSourceFileResource close resources IOException ");
            }
        }
        return remoteResourceResponse;
    }

    private WebResourceResponse getBackFileResource(SvnFile fileBack)
    {
        // There is no existence or length check here, and the count returned by read is ignored,
        // so a short read leaves the tail of the array zero.
        byte[] backByteArr = new byte[(int)fileBack.length()];
        ByteArrayInputStream backInputStream = null;
        SvnFileInputStream backFileInputStream = null;
        WebResourceResponse localResourceResponse = null;
        try
        {
            backFileInputStream = new SvnFileInputStream(fileBack);
            backFileInputStream.read(backByteArr);
            backInputStream = new ByteArrayInputStream(backByteArr);
            localResourceResponse = new WebResourceResponse("image/*", "utf-8", backInputStream);
        }
        catch (FileNotFoundException e)
        {
            L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getBackFileResource read fileBack throw FileNotFoundException");
            return null;
        }
        catch (IOException e)
        {
            L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getBackFileResource read fileBack throw IOException");
            return null;
        }
        finally
        {
            try
            {
                if (backFileInputStream != null)
                {
                    backFileInputStream.close();
                }
                if (backInputStream != null)
                {
                    backInputStream.close();
                }
            }
            catch (IOException e)
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG
                    + "getBackFileResource read fileBack close resource throw IOException");
            }
        }
        return localResourceResponse;
        
    }
    
    private boolean compressFile(byte[] byteArr, String originPictureName, BitmapFactory.Options mDecodeOptions)
    {
        Bitmap mBitmap;
        boolean isSuccess = false;
        // Returns false when either argument is null or no thumbnail could be created.
        if (byteArr != null && mDecodeOptions != null)
        {
            mBitmap = MailUtil.getInstance().createImageThumbnail(byteArr, mDecodeOptions);
            if (mBitmap != null)
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "compressFile after width = "
                    + mBitmap.getWidth() + " height = " + mBitmap.getHeight());
                // 压缩图片，并写入本地
                long startTime = System.currentTimeMillis();
                // Writes the thumbnail to disk under the original picture name.
                isSuccess = MailUtil.getInstance().compressBitmapToFile(mBitmap, originPictureName);
                logElapsedTime(startTime, "decodeBitmapToInputStream");
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "compressFile result = " + isSuccess);
            }
            else
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "compressFile bitmap is null");
            }
        }
        return isSuccess;
    }
    
    private boolean canCompressFile(byte[] bitmapBytes, BitmapFactory.Options mDecodeOptions)
    {
        boolean isCanCompressed = false;
        if (mDecodeOptions == null)
        {
            return isCanCompressed;
        }
        BitmapFactory.Options opts = null;
        long startTime;
        int initWidth = 0;
        int initHeight = 0;

        startTime = System.currentTimeMillis();
        opts = new BitmapFactory.Options();
        // Bounds-only decode: fills outWidth and outHeight without allocating pixel memory.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, opts);
        logElapsedTime(startTime, "getOutWidthAndHeight");
        initWidth = opts.outWidth;
        initHeight = opts.outHeight;
        // The last argument is the screen area in pixels, not a height. A 4000x3000 image on a
        // 1080x1920 screen gives ceil(sqrt(12000000 / 2073600)) = ceil(2.41) = 3, rounded up to 4,
        // so it is compressed.
        int inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, -1,
            SuperActivity.getSCREEN_WIDTH() * SuperActivity.getSCREEN_HEIGHT());
        L.infoWithTag("BitmapCompress", STR_LOG_TAG + "isCanCompressFile" + " inSampleSize = " + inSampleSize
            + " origWidth = " + opts.outWidth + " origHeight = " + opts.outHeight);

        // 值越大，图片尺寸越小
        if (inSampleSize > 1)
        {
            mDecodeOptions.inSampleSize = inSampleSize;
            isCanCompressed = true;
        }
        else
        {
            mDecodeOptions.inSampleSize = 1;
            // With no downsampling, an image over 1048576 pixels is still compressed when four
            // times its encoded byte count exceeds the heap's remaining growth room.
            if (initWidth * initHeight > 1024 * 1024 && bitmapBytes.length * 4 > getAvailableMemory())
            {
                mDecodeOptions.inDensity = 10;
                isCanCompressed = true;
            }
        }
        // Resets the flag so that the later decode in the compress thread produces pixels.
        mDecodeOptions.inJustDecodeBounds = false;
        L.infoWithTag("BitmapCompress", STR_LOG_TAG + "isCanCompressFile" + " isCanCompressed = "
            + isCanCompressed);
        return isCanCompressed;
    }
    
    private int computeSampleSize(int origWidth, int origHeight, int targetWidth, int targetHeight)
    {
        int initialSize = computeBaseSampleSize(origWidth, origHeight, targetWidth, targetHeight);
        int roundedSize = 1;
        // Small factors become the next power of two, e.g. 3 -> 4 and 5 -> 8. Zero or one stays 1.
        if (initialSize <= 8)
        {
            // 返回从1开始，大于或者等于initialSize的第一个2的方幂值
            while (roundedSize < initialSize)
            {
                roundedSize <<= 1;
            }
        }
        else
        {
            // 将initialSize向上取整为8的倍数
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    private int computeBaseSampleSize(int origWidth, int origHeight, int targetWidth, int targetHeight)
    {
        int sampleSize;
        if (targetHeight == -1)
        {
            sampleSize = 1;
        }
        else
        {
            // Taking the square root of the area ratio gives a per-side factor. targetWidth is not
            // used.
            double sqrt = Math.ceil(Math.sqrt((origWidth * origHeight) / (double)targetHeight));
            sampleSize = (int)sqrt;
        }

        // When targetHeight is -1 this always returns 1, because sampleSize was already set to 1.
        return ((128 >= sampleSize) && (targetHeight == -1)) ? 1 : sampleSize;
    }

    private long getAvailableMemory()
    {
        // 虚拟机堆尚可增长的内存
        long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
        return availableMemory;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        L.logWithTag(3, "MemRecovery", "ReadMailFragment -> onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }
    
    public static void setFailedMailUid(String failedMailUid)
    {
        ReadMailFragment.failedMailUid = failedMailUid;
    }
    
    public static void setCurrentMailUid(String currentMailUid)
    {
        ReadMailFragment.currentMailUid = currentMailUid;
    }
    
    public static void setSubjectView(TextView subjectView)
    {
        ReadMailFragment.subjectView = subjectView;
    }
    
    private static class LoadMailDetailAsyncTask extends Thread
    {
        private WeakReference<ReadMailFragment> fragmentRef;
        
        private String folderPath;
        
        private String mailId;
        
        private String fastFetch;
        
        private String loadMIME;
        
        private int mailDetailIndex;
        
        public LoadMailDetailAsyncTask(ReadMailFragment fragment, String folderPath, String mailId, String fastFetch,
            String loadMIME, int mailDetailIndex)
        {
            this.fragmentRef = new WeakReference<ReadMailFragment>(fragment);
            this.folderPath = folderPath;
            this.mailId = mailId;
            this.fastFetch = fastFetch;
            this.loadMIME = loadMIME;
            this.mailDetailIndex = mailDetailIndex;
        }
        
        @Override
        public void run()
        {
            L
                .logWithTag(3, STR_LOG_UI_MAIL_WR,
                ("ReadMailFragment -> LoadMailDetailAsyncTask run folderPath = " + folderPath + " mailId = " + mailId
                    + " fastFetch = " + fastFetch + " loadMIME = " + loadMIME + " mailDetailIndex = " + mailDetailIndex));
            
            // The request time is kept in a static field shared by all instances and passed along
            // with the request.
            detailRequestTime = System.currentTimeMillis();
            MailDetailBD mailDetailBD =
                MailBSImpl.getInstance().getMailDetailBD(folderPath, mailId, fastFetch, loadMIME, mailDetailIndex,
                    detailRequestTime);
            // The request runs even if the fragment has gone; its result is then logged and
            // discarded.
            if (null == fragmentRef)
            {
              
                L.logWithTag(3, STR_LOG_UI_MAIL_WR, "ReadMailFragment -> LoadMailDetailAsyncTask loadMailDetailWeakRef is null");
                return;
            }
            
            ReadMailFragment loadMailDetailFragment = fragmentRef.get();
            if (null != loadMailDetailFragment)
            {
                // This clears every pending message on the handler, not only older detail results,
                // so queued attachment progress, error and dialog messages are dropped before the
                // new detail is posted.
                loadMailDetailFragment.handler6.removeCallbacksAndMessages(null);
                Message msg = loadMailDetailFragment.handler6.obtainMessage(LOAD_MAIL_DETAIL_MESSAGE, mailDetailBD);
                msg.obj = mailDetailBD;
                msg.sendToTarget();
            }
            else
            {
                L.logWithTag(3, STR_LOG_UI_MAIL_WR, "ReadMailFragment -> LoadMailDetailAsyncTask loadMailDetailFragment is null");
            }
        }
    }
    
    private static class LoadMailPictureAsyncTask extends Thread
    {
        
        private WeakReference<ReadMailFragment> fragmentRef;
        
        private String folderPath;
        
        private String mailId;
        
        private int mailImageRequestIndex;
        
        public LoadMailPictureAsyncTask(ReadMailFragment fragment, String path, String mailId,
            int mailImageRequestIndex)
        {
            this.fragmentRef = new WeakReference<ReadMailFragment>(fragment);
            this.folderPath = path;
            this.mailId = mailId;
            this.mailImageRequestIndex = mailImageRequestIndex;
        }
        
        @Override
        public void run()
        {
            L
                .logWithTag(3, STR_LOG_UI_MAIL_WR,
                ("ReadMailFragment -> LoadMailPictureAsyncTask doInBackground folderPath = " + folderPath + " mailId = "
                    + mailId + " mailImageRequestIndex = " + mailImageRequestIndex));
            
            // The timestamp is taken before the image request starts and is stored statically for
            // every instance.
            lastLoadEndTime = System.currentTimeMillis();
            ImageDownloadBD imageDownloadBD =
                MailBSImpl.getInstance().getMailImageBD(folderPath, mailId, mailImageRequestIndex, lastLoadEndTime);
            if (null == fragmentRef)
            {
                
                L.logWithTag(3, STR_LOG_UI_MAIL_WR, "ReadMailFragment -> LoadMailDetailAsyncTask loadMailPicWeakRef is null");
                return;
            }
            
            ReadMailFragment loadPicFragment = fragmentRef.get();
            if (null != loadPicFragment)
            {
                
                // As with the detail task, this drops every pending message on the handler,
                // including attachment updates, before the picture result is posted.
                loadPicFragment.handler6.removeCallbacksAndMessages(null);
                Message msg = loadPicFragment.handler6.obtainMessage(LOAD_MAIL_PICTURE_MESSAGE, imageDownloadBD);
                msg.obj = imageDownloadBD;
                msg.sendToTarget();
            }
            else
            {
                L.logWithTag(3, STR_LOG_UI_MAIL_WR, "ReadMailFragment -> LoadMailDetailAsyncTask loadPicFragment is null");
            }
        }
    }
    
    /**
     * A non-static inner class, so it keeps the fragment reachable until compression finishes.
     */
    private class CompressThread extends Thread
    {
        private byte[] bitmapBytes;
        
        private String fileName;
        
        private BitmapFactory.Options decodeOptions;
        
        public CompressThread(byte[] byteArr, String originPictureName, BitmapFactory.Options mDecodeOptions)
        {
            this.bitmapBytes = byteArr;
            this.fileName = originPictureName;
            this.decodeOptions = mDecodeOptions;
        }
        
        @Override
        public void run()
        {
            L.infoWithTag("BitmapCompress", "CompressThread -> run start");
            long startTime = System.currentTimeMillis();
            // 压缩图片，并写入本地
            compressFile(bitmapBytes, fileName, decodeOptions);
            L.infoWithTag("BitmapCompress", "CompressThread -> run end consume time "
                + (System.currentTimeMillis() - startTime));
            
        }
        
    };
    
    /**
     * Consumes every touch so that it does not reach views underneath.
     */
    private static class BlankTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return true;
        }
    }

    private static class SubjectTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            L.logTagged("UI_MAIL_WR", "onTouch subject");
            // Uses the static subjectView, which must be set through setSubjectView before any
            // touch arrives.
            if (10 < subjectView.getLineCount())
            {
                // A subject over ten lines keeps the parent from intercepting the gesture so that
                // the subject itself can scroll. Interception is allowed again on ACTION_UP.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> " + " onTouch default");
                }
            }
            // Returns false so that the subject view still handles the event.
            return false;
        }
    }
}

/*
 * Lists the device's media folders so the user can pick one. Once the host activity is ready, a
 * background task queries MediaStore for JPEG/PNG images or for MP4 videos, depending on the
 * addType intent extra. It groups the returned rows by parent directory, and each new directory
 * becomes one ImageFloder holding its path, the path of its newest matching file and the count of
 * matching files on disk. When the task completes, it hands the shared folders list to a
 * PhotoFolderAdapter on the UI thread. Tapping a row pushes a PictureSelectFragment for that
 * folder, and both title-bar buttons close the activity.
 */
package com.huawei.anyoffice.mail.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MainPhotoActivity;
import com.huawei.anyoffice.mail.adapter.PhotoFolderAdapter;
import com.huawei.anyoffice.mail.bd.ImageFloder;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class PhotoFolderFragment extends Fragment
{
    private ListView folderList;

    private PhotoFolderAdapter folderAdapter;

    /**
     * Directories already turned into a folder entry during the scan; it is checked before listing
     * a directory, so each directory yields at most one entry. It is cleared and set to null when
     * the scan ends.
     */
    private HashSet<String> folderPaths = new HashSet<String>();

    private static String logPrefix = "PhotoFolderFragment -> ";

    /**
     * Folder entries filled by the background scan and then handed, as this same list object, to
     * PhotoFolderAdapter; row positions in the click handler index straight into it.
     */
    private List<ImageFloder> folders = new ArrayList<ImageFloder>();

    private View rootView;

    /**
     * Most recently pushed grid fragment; it is replaced on every row tap.
     */
    private PictureSelectFragment pictureSelectFragment;

    private LinearLayout cancelButton;

    private LinearLayout finishButton;

    private TextView titleView;

    private TextView finishText;

    /**
     * Media kind read from the launching intent: 3 selects the image query and image extensions,
     * and any other value selects the MP4 video query and the .mp4 extension. It is also forwarded
     * to the adapter and to PictureSelectFragment.
     */
    private int addType;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_MAIL_WR", logPrefix + "onCreate");
        super.onCreate(savedInstanceState);
        if (null != getActivity().getIntent())
        {
            // A missing extra falls back to 3, so the image scan is the default; if the intent
            // itself is null, the field keeps its default 0, which takes the video path.
            addType = getActivity().getIntent().getIntExtra("addType", 3);
            L.logWithTag(3, "UI_MAIL_WR", logPrefix + "onCreate addType = " + addType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_MAIL_WR", logPrefix + "onCreateView");
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.photofolder, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_MAIL_WR", logPrefix + "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // The views must exist before the task starts, since onPostExecute sets the adapter on
        // folderList; the cast requires the host to be a MainPhotoActivity.
        initViews();
        new ImageAsyncTask((MainPhotoActivity) getActivity()).execute();
    }

    private void initViews()
    {
        folderList = (ListView) rootView.findViewById(R.id.folderList);
        folderList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                L.infoWithTag("UI_MAIL_WR", logPrefix + "onItemClick click position = " + position);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                pictureSelectFragment = new PictureSelectFragment();
                Bundle bundle = new Bundle();
                // The position maps directly into folders because the adapter was built on this
                // same list.
                ImageFloder currentFloder = folders.get(position);
                bundle.putString("currentFolderPath", currentFloder.getDir());
                bundle.putString("currentFolderName", currentFloder.getName());
                // addType is forwarded so the grid filters for the same media kind as this list.
                bundle.putInt("addType", addType);

                pictureSelectFragment.setArguments(bundle);
                // add rather than replace keeps the folder list in place underneath, so popping
                // the entry uncovers it again.
                transaction.add(R.id.main, pictureSelectFragment);
                // The transaction is committed only while the back stack holds at most one entry;
                // with more entries it is never committed and the tap pushes nothing.
                if (getActivity().getFragmentManager().getBackStackEntryCount() <= 1)
                {
                    transaction.addToBackStack("PictureSelectFragment");
                    transaction.commit();
                }
            }
        });
        titleView = (TextView) rootView.findViewById(R.id.new_ralation_title);
        if (addType == 3)
            titleView.setText(getResources().getString(R.string.selectGallery));
        else
        {
            titleView.setText(getResources().getString(R.string.selectVideo));
        }
        cancelButton = (LinearLayout) rootView.findViewById(R.id.new_relation_cancel);
        cancelButton.setOnClickListener(clickListener);
        finishButton = (LinearLayout) rootView.findViewById(R.id.new_relation_finish);
        finishButton.setOnClickListener(clickListener);
        finishText = (TextView) rootView.findViewById(R.id.new_ralation_finish_tv);
        // The finish button is labelled with the cancel string, and it behaves the same as the
        // cancel button.
        finishText.setText(getResources().getString(R.string.cancel));
    }

    /**
     * Shared by both title-bar buttons; either one finishes the host activity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == cancelButton)
            {
                L.infoWithTag("UI_MAIL_WR", "click the back button");
                getActivity().finish();
            }
            else if (v == finishButton)
            {
                L.infoWithTag("UI_MAIL_WR", "click the cancle button");
                getActivity().finish();
            }
        }
    };

    /**
     * Scans media off the UI thread, holding the activity only through a WeakReference so a
     * finished activity can still be collected while the query runs. Each phase re-reads the
     * reference and only logs if it is gone. The task reads addType and writes folders and
     * folderPaths of the enclosing fragment.
     */
    private class ImageAsyncTask extends AsyncTask<Void, Void, Object>
    {
        private Dialog progressDialog = null;

        private WeakReference<MainPhotoActivity> activityRef;

        private ContentResolver resolver;

        public ImageAsyncTask(MainPhotoActivity mainAct)
        {
            activityRef = new WeakReference<MainPhotoActivity>(mainAct);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask onPreExecute");
            if (activityRef != null)
            {
                MainPhotoActivity mainAct = activityRef.get();
                if (mainAct != null)
                {
                    // The dialog is created only while the activity is alive; otherwise
                    // progressDialog stays null, which onPostExecute checks before dismissing.
                    progressDialog = new Dialog(mainAct, R.style.StartAlretDialog);
                    showProgressDialog();
                }
                else
                {
                    L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask onPreExecute mainPhotoAct is null");
                }
            }
            else
            {
                L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask onPreExecute mainPhotoActRef is null");
            }

        }

        /**
         * Inflates the loading layout through the fragment's activity rather than the weak
         * reference and shows it centred. If the message view is missing from the layout, the
         * dialog is never given content or shown, and the later dismiss acts on a dialog that
         * never appeared.
         */
        private void showProgressDialog()
        {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View progressDialogView = mInflater.inflate(R.layout.hybrid_custom_progress_dialog, null);
            TextView loadingMsg = (TextView) progressDialogView.findViewById(R.id.id_tv_loadingmsg);
            if (loadingMsg == null)
            {
                L.logWithTag(1, "UI_MAIL_WR", logPrefix + "tesx view is null");
            }
            else
            {
                loadingMsg.setText(getResources().getString(R.string.is_loading_data));
                progressDialog.setContentView(progressDialogView);
                // Gravity is set on the window attributes before show so the dialog opens centred.
                progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                progressDialog.show();
            }
        }

        @Override
        protected Object doInBackground(Void... params)
        {
            L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask doInBackground");
            if (activityRef != null)
            {
                MainPhotoActivity mainAct = activityRef.get();
                if (mainAct != null)
                {
                    resolver = mainAct.getContentResolver();

                    // 扫描图片
                    if (addType == 3)
                    {
                        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String[] arrayOfString1 = new String[] {
                            MediaStore.Images.Media.DATA
                        };
                        // Each of the three placeholders is bound in order to arrayOfString2, so a
                        // row is returned when its mime_type matches any one of the three types.
                        String str = "mime_type=? or mime_type=? or mime_type=?";
                        String[] arrayOfString2 = new String[] {
                            "image/jpeg", "image/png", "image/jpg"
                        };
                        // Rows are sorted by modification time, newest first, so the first row
                        // seen for any directory is its newest image; that path becomes the
                        // folder's cover through setFirstImagePath.
                        Cursor localCursor = resolver.query(mImageUri, arrayOfString1, str, arrayOfString2,
                            MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                        try
                        {
                            // A null or empty cursor skips the loop, so folders stays empty and
                            // the adapter later shows an empty list.
                            if (localCursor != null && localCursor.getCount() > 0)
                            {
                                while (localCursor.moveToNext())
                                {
                                    String firstImage = null;
                                    int dataIndex = localCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                    L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask doInBackground dataIndex = "
                                        + dataIndex);

                                    // A negative index means the column is absent, so the row is
                                    // skipped.
                                    if (dataIndex >= 0)
                                    {
                                        firstImage = localCursor.getString(dataIndex);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                    // getParentFile returns null when the path has no parent
                                    // segment, for example a bare "a.jpg"; such rows are skipped.
                                    File parentFile = new File(firstImage).getParentFile();
                                    if (parentFile == null)
                                    {
                                        L.logWithTag(3, "UI_MAIL_WR", logPrefix
                                            + "ImageAsyncTask doInBackground parentFile is null");
                                        continue;
                                    }
                                    String dirString = parentFile.getAbsolutePath();
                                    // Example: rows /x/DCIM/b.jpg and then /x/DCIM/a.jpg. The
                                    // first creates the DCIM entry with b.jpg as its cover; the
                                    // second finds the directory already in folderPaths and adds
                                    // nothing.
                                    if (!folderPaths.contains(dirString))
                                    {
                                        // The count is taken from the files on disk, not from
                                        // MediaStore rows. The extension match ignores case, so a
                                        // folder with a.jpg, b.png and C.JPG gets count 3.
                                        String[] subFilePath = parentFile.list(new FilenameFilter()
                                        {
                                            @Override
                                            public boolean accept(File dir, String filename)
                                            {
                                                if (addType == 3)
                                                {
                                                    String lowerName = filename.toLowerCase(Locale.US);
                                                    if (lowerName.endsWith(".jpg") || lowerName.endsWith(".png")
                                                        || lowerName.endsWith(".jpeg"))
                                                    {
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                                else
                                                {
                                                    if (filename.toLowerCase(Locale.US).endsWith(".mp4"))
                                                    {
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            }
                                        });
                                        // list returns null when the path is not a readable
                                        // directory. Such a directory is not put into folderPaths,
                                        // so every later row from it lists the directory again and
                                        // is skipped again.
                                        if (null == subFilePath || 0 == subFilePath.length)
                                        {
                                            L.logWithTag(3, "UI_MAIL_WR", logPrefix
                                                + "ImageAsyncTask doInBackground subFilePath is null or length is zero");
                                            continue;
                                        }
                                        ImageFloder folderTemp = new ImageFloder();

                                        folderTemp.setDir(dirString);
                                        folderTemp.setFirstImagePath(firstImage);
                                        int picSize = subFilePath.length;
                                        folderTemp.setCount(picSize);

                                        folders.add(folderTemp);

                                        // The directory is recorded only after its entry is added,
                                        // so only directories that produced an entry suppress
                                        // later rows.
                                        folderPaths.add(dirString);

                                    }
                                }
                            }
                        }
                        finally
                        {
                            // The finally block closes the cursor even if listing a directory
                            // throws partway through the loop.
                            if (localCursor != null)
                            {
                                localCursor.close();
                            }
                        }
                    }
                    else
                    {
                        // Same grouping as the image branch, but over MP4 rows of the video table;
                        // the first row per directory is again its newest video.
                        Uri mImageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        // The projection names Images.Media.DATA while the index lookup uses
                        // Video.Media.DATA; both are the shared MediaColumns DATA column, so the
                        // lookup finds the projected column.
                        String[] arrayOfString1 = new String[] {
                            MediaStore.Images.Media.DATA
                        };
                        String str = "mime_type=?";
                        String[] arrayOfString2 = new String[] {
                            "video/mp4"
                        };
                        Cursor localCursor = resolver.query(mImageUri, arrayOfString1, str, arrayOfString2,
                            MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                        try
                        {
                            if (localCursor != null && localCursor.getCount() > 0)
                            {
                                while (localCursor.moveToNext())
                                {
                                    String firstImage = null;
                                    int dataIndex = localCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                                    L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask doInBackground dataIndex = "
                                        + dataIndex);

                                    if (dataIndex >= 0)
                                    {
                                        firstImage = localCursor.getString(dataIndex);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                    File parentFile = new File(firstImage).getParentFile();
                                    if (parentFile == null)
                                    {
                                        L.logWithTag(3, "UI_MAIL_WR", logPrefix
                                            + "ImageAsyncTask doInBackground parentFile is null");
                                        continue;
                                    }
                                    String dirString = parentFile.getAbsolutePath();
                                    if (!folderPaths.contains(dirString))
                                    {
                                        String[] subFilePath = parentFile.list(new FilenameFilter()
                                        {
                                            @Override
                                            public boolean accept(File dir, String filename)
                                            {
                                                // This branch runs only when addType is not 3, so
                                                // here only the case-insensitive .mp4 test decides.
                                                if (addType == 3)
                                                {
                                                    if (filename.endsWith(".jpg") || filename.endsWith(".png")
                                                        || filename.endsWith(".jpeg"))
                                                    {
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                                else
                                                {
                                                    if (filename.toLowerCase(Locale.US).endsWith(".mp4"))
                                                    {
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            }
                                        });
                                        if (null == subFilePath || 0 == subFilePath.length)
                                        {
                                            L.logWithTag(3, "UI_MAIL_WR", logPrefix
                                                + "ImageAsyncTask doInBackground subFilePath is null or length is zero");
                                            continue;
                                        }
                                        ImageFloder folderTemp = new ImageFloder();
                                        folderTemp.setDir(dirString);
                                        folderTemp.setFirstImagePath(firstImage);
                                        int picSize = subFilePath.length;
                                        folderTemp.setCount(picSize);

                                        folders.add(folderTemp);

                                        folderPaths.add(dirString);

                                    }
                                }
                            }
                        }
                        finally
                        {
                            if (localCursor != null)
                            {
                                localCursor.close();
                            }
                        }
                    }
                    // The dedupe set is needed only during the scan; it is emptied and released
                    // here, so the field is null after the task has run.
                    if (null != folderPaths)
                    {
                        folderPaths.clear();
                        folderPaths = null;
                    }
                }
                else
                {
                    L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask doInBackground mainPhotoAct is null");
                }
            }
            else
            {
                L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask doInBackground mainPhotoActRef is null");
            }

            // The return value is unused; the results travel through the folders field.
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // The loading dialog is dismissed before the list is filled, whether or not the
            // activity is still alive.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (activityRef != null)
            {
                MainPhotoActivity mainAct = activityRef.get();
                if (mainAct != null)
                {
                    // The first completion builds the adapter on the shared folders list; if an
                    // adapter already exists, the list it holds was filled in place, so a change
                    // notification is enough.
                    if (folderAdapter == null)
                    {
                        folderAdapter = new PhotoFolderAdapter(mainAct, folders, addType);
                        folderList.setAdapter(folderAdapter);
                    }
                    else
                    {
                        folderAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask onPostExecute mainPhotoAct is null");
                }
            }
            else
            {
                L.logWithTag(3, "UI_MAIL_WR", logPrefix + "ImageAsyncTask onPostExecute mainPhotoActRef is null");
            }
        }
    }
}

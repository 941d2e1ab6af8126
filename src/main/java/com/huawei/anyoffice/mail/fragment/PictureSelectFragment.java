/*
 * Shows a grid of the image or MP4 files in one folder chosen on the folder list, taking the
 * folder path, display name and addType from its arguments. After the views are looked up,
 * initData lists the matching files on disk and sorts them newest first. It passes their names,
 * with the folder path and the selection list obtained from MainPhotoActivity, to a
 * PictureGridAdapter. The cancel button pops back to the folder list and the finish button closes
 * the activity.
 */
package com.huawei.anyoffice.mail.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MainPhotoActivity;
import com.huawei.anyoffice.mail.adapter.PictureGridAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PictureSelectFragment extends Fragment
{

    private GridView gridView;

    private TextView titleView;

    private Bundle arguments;

    private String folderPath;

    private PictureGridAdapter gridAdapter;

    private View rootView;

    private LinearLayout cancelButton;

    private LinearLayout finishButton;

    private TextView finishText;

    /**
     * Selection list obtained from MainPhotoActivity.initScreenInfo and shared with the grid
     * adapter; it is never null after initData.
     */
    private ArrayList<String> selectedPhotos;

    private int addType;

    /**
     * Bare file names rather than paths, in newest-first order; the adapter receives folderPath
     * alongside them to locate the files.
     */
    private List<String> photoNames = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_MAIL_WR", "PictureSelectFragment -> onCreate");
        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_MAIL_WR", "PictureSelectFragment -> onCreateView");
        rootView = inflater.inflate(R.layout.activity_selectphoto, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_MAIL_WR", "PictureSelectFragment -> onActivityCreated");
        // findViews must run first because initData writes to titleView and gridView.
        findViews();
        initData();
        super.onActivityCreated(savedInstanceState);
    }

    private void findViews()
    {
        L.logWithTag(3, "UI_MAIL_WR", "PictureSelectFragment -> findView");
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        titleView = (TextView) rootView.findViewById(R.id.new_ralation_title);
        cancelButton = (LinearLayout) rootView.findViewById(R.id.new_relation_cancel);
        cancelButton.setOnClickListener(clickListener);
        finishButton = (LinearLayout) rootView.findViewById(R.id.new_relation_finish);
        finishButton.setOnClickListener(clickListener);
        finishText = (TextView) rootView.findViewById(R.id.new_ralation_finish_tv);
        finishText.setText(getResources().getString(R.string.cancel));
    }

    private void initData()
    {
        L.logWithTag(3, "UI_MAIL_WR", "PictureSelectFragment -> initData");
        folderPath = arguments.getString("currentFolderPath");
        titleView.setText(arguments.getString("currentFolderName"));
        // getInt returns 0 when the key is missing, which takes the MP4 branch of the filter
        // below.
        addType = arguments.getInt("addType");
        selectedPhotos = MainPhotoActivity.initScreenInfo();
        if (selectedPhotos == null)
        {
            selectedPhotos = new ArrayList<String>();
        }
        File currentFile = new File(folderPath);
        File[] fileNames = currentFile.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                // Lower-casing with a fixed locale makes the match ignore case, so IMG.JPG and
                // clip.MP4 are both accepted.
                String lowerName = filename.toLowerCase(Locale.US);
                if (addType == 3)
                {
                    if (lowerName.endsWith(".jpg") || lowerName.endsWith(".png") || lowerName.endsWith(".jpeg"))
                    {
                        return true;
                    }
                }
                else
                {
                    if (lowerName.endsWith(".mp4"))
                    {
                        return true;
                    }
                }
                return false;
            }

        });

        // listFiles returns null for an absent or unreadable directory; in either case the grid
        // shows an empty list.
        if (null == fileNames || 0 == fileNames.length)
        {
            photoNames.clear();
        }
        else
        {
            Arrays.sort(fileNames, new ComparatorImplementation());
            photoNames.clear();
            for (File file : fileNames)
            {
                photoNames.add(file.getName());
            }
        }

        // An existing adapter holds the same photoNames list, which was refilled in place, so the
        // adapter is re-attached and notified instead of rebuilt.
        if (gridAdapter == null)
        {
            gridAdapter = new PictureGridAdapter(getActivity(), selectedPhotos, photoNames, folderPath, addType);
            gridView.setAdapter(gridAdapter);
        }
        else
        {
            gridView.setAdapter(gridAdapter);
            gridAdapter.notifyDataSetChanged();

        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (v == cancelButton)
            {
                L.infoWithTag("PictureSelectFragment -> ", "PictureSelectFragment -> go back to PhotoFolderFragment");
                // Popping reverses the add transaction made from the folder list, uncovering that
                // list again.
                getActivity().getFragmentManager().popBackStack();
            }
            else if (v == finishButton)
            {
                getActivity().finish();
            }
        }
    };

    /**
     * Sorts files by last modification time, newest first.
     */
    private static class ComparatorImplementation implements Serializable, Comparator<File>
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(File o1, File o2)
        {
            long time1 = o1.lastModified();
            long time2 = o2.lastModified();
            // Compares rather than subtracting, so a large difference between two long times
            // cannot overflow an int result. Example: 2000 against 1000 gives -1, placing the
            // newer file first, and equal times give 0.
            return time1 > time2 ? -1 : (time1 == time2) ? 0 : 1;
        }
    }
}

/*
 * Shows how much space the mail cache uses and lets the user clear it. After the view is built, a
 * timer advances the progress ring every 10 ms as a "calculating" animation. Two seconds later a
 * main-thread Handler reads the folder size. It then either enables the clear button with the
 * highlighted size or shows a no-cache message, and stops the animation either way. Pressing clear
 * runs an AsyncTask that empties the cache off the UI thread and reports the outcome. That report
 * reuses the `folderSize` and `cachedSize` values that the size read saved.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.FileSizeSwitch;
import com.huawei.anyoffice.mail.view.ManageStorage;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentClearCache extends Fragment {
    private View rootView;

    private LinearLayout backLayout;

    private Button clearCacheButton;

    private ManageStorage progressView;

    private TextView tipText;

    private DisplayMetrics displayMetrics;
    
    private Timer timer;
    
    private TimerTask timerTask;
    
    /**
     * Ring position for the animation, stepped by the timer thread from 1 to 100 and then reset to
     * 0.
     */
    private int progress;

    /**
     * Formatted text of `folderSize`, set by `loadCacheInfo` and reused in the success message
     * after clearing.
     */
    private String cachedSize;

    private String cacheMessage;

    private boolean isPhone = true;

    /**
     * Byte count from the last size read; `measureSpan` needs it again after clearing to pick how
     * many trailing characters to leave out.
     */
    long folderSize = 0;

    /**
     * Created when the fragment is constructed, so posted runnables run on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Posted with a delay from `onCreateView` and removed in `onDestroy`, so the size read never
     * runs on a destroyed fragment.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            loadCacheInfo();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag("UI_SETTINGS", "FragmentClearCache -> onCreate start");
        // Defaults to phone behaviour unless the caller passes the flag; on a pad the back control
        // does nothing.
        if(getArguments() != null && getArguments().containsKey("isPhoneOrPad")) {
            isPhone = getArguments().getBoolean("isPhoneOrPad");
        }
        super.onCreate(savedInstanceState);
        L.infoWithTag("UI_SETTINGS", "FragmentClearCache -> onCreate end");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_clear_cache, container, false);
        rootView.setOnClickListener(null);
        initViews(rootView);
        // The listener set in `initViews` is removed again, and the disabled drawable is shown, so
        // clearing cannot start before the size is known; `loadCacheInfo` restores both only when
        // the size is above zero.
        clearCacheButton.setOnClickListener(null);
        clearCacheButton.setBackgroundDrawable(
                this.getResources().getDrawable(R.drawable.btn_disdefault_focused));
        // The 2000 ms delay leaves the calculating animation visible before the size read replaces
        // it.
        handler.postDelayed(updateRunnable, 2000);
        return rootView;
    }

    /**
     * ***************************************************************************<br>
     * init views.<br>
     * @param rootView rootView <br>
     * **************************************************************************
     */
    private void initViews(View rootView) {
        backLayout = (LinearLayout) rootView.findViewById(R.id.back);
        backLayout.setOnClickListener(clickListener);
        clearCacheButton = (Button) rootView.findViewById(R.id.clear_cache);
        clearCacheButton.setOnClickListener(clickListener);
        progressView = (ManageStorage) rootView.findViewById(R.id.clear_pro);
        tipText = (TextView) rootView.findViewById(R.id.clear_tv);
        // Assumes the ring's parent is a RelativeLayout; any other parent makes this cast throw.
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // to ensure the size is suitable
        linearParams.width = 2 * (displayMetrics.widthPixels) / 5;
        // Width and height are both two fifths of the screen width, for example 432 px on a 1080
        // px wide screen, so the ring stays square. The tip text gets the same params so it sits
        // over the ring.
        linearParams.height = linearParams.width;
        progressView.setLayoutParams(linearParams);
        progressView.setMax(100);
        tipText.setLayoutParams(linearParams);
        String tipMsg = this.getResources().getString(R.string.calculating);
        tipText.setText(tipMsg);
        
        // The task is cancelled once the size is known, but the Timer's thread lives until
        // `onDestroy` cancels the timer.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                progress++;
                progressView.setValue(progress);
                if (progress >= 100) {
                    progress = 0;
                }
            }
        };
        // A 10 ms period means one full sweep of 100 steps takes about a second.
        timer.schedule(timerTask, 0, 10);
    }
    
    /**
     * ***************************************************************************<br>
     * calculate the spannableString.<br>
     * @param tempSymbol tempSymbol  message containing the size
     * @param cacheSize cacheSize  cache size
     * @param preSpan start of the size in the message
     * @param afterSpan length of the text after the size
     * @return length of the size text, or -1 <br>
     * **************************************************************************
     */
    private int measureSpan(String tempSymbol, long cacheSize, int preSpan, int afterSpan) {
        // Returns the length of the part to highlight: text from `preSpan` up to the end, minus a
        // tail. The tail is `afterSpan` characters when that is positive. Otherwise it is two
        // characters for sizes of 1024 bytes or more and one below that. Example: a 10-character
        // prefix and a 6-character size give a 16-character message; for 2048 bytes, substring(10,
        // 14) gives 4. A size of zero or less, or a negative index, gives -1, and the caller then
        // skips styling.
        int span = -1;
        if (cacheSize > 0 && preSpan >= 0 && afterSpan >= 0) {
            int spanDifferent = 2;             //span Mb or kb
            if (cacheSize < 1024) {                                             //if size < 1kb
                spanDifferent = 1;
            }
            if (afterSpan > 0) {
                spanDifferent = afterSpan;
            }
            //find the exact first size position 
            tempSymbol = tempSymbol.substring(preSpan, tempSymbol.length() - spanDifferent); 
            span = tempSymbol.length();
        }
        return span;
    }
    
    private void loadCacheInfo() {
        // This call runs on the main thread, because the runnable was posted to a Handler built
        // there.
        String folderJsonSize = SettingsBSImpl.getInstance().getCachedFolderSize();
        JSONObject cachedJson;
        try {
            cachedJson = new JSONObject(folderJsonSize);
            String msgCode = cachedJson.getString("errorCode");
            String strSize = cachedJson.getString("folderSize");
            // Any non-empty errorCode takes the size branch, whatever its value; only an empty one
            // falls to the no-cache message. A missing key throws JSONException instead, and the
            // view then stays in its calculating state.
            if(!TextUtils.isEmpty(msgCode)) {
                // A non-numeric `folderSize` throws NumberFormatException, which the JSONException
                // handler below does not catch.
                folderSize = Long.parseLong(strSize);
                cachedSize = FileSizeSwitch.getInstance().formatSize(folderSize, false);
                L.logWithTag(3, "FragmentClearCache", "msgCode = " + msgCode
                        + " folderSize = " + folderSize + " cachedFolderSize = " + cachedSize);
                if(folderSize > 0) {
                    clearCacheButton.setOnClickListener(clickListener);
                    clearCacheButton.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.button_cached));
                    cacheMessage = this.getResources().getString(R.string.allCached) + cachedSize;
                    SpannableStringBuilder builder = new SpannableStringBuilder(cacheMessage);
                    int flag = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
                    // The highlight starts right after the prefix string, because `cacheMessage`
                    // is that prefix followed directly by `cachedSize`.
                    int first = this.getResources().getString(R.string.allCached).length();
                    // Passing 0 as `afterSpan` lets `measureSpan` pick the tail from the byte
                    // count, so the last one or two characters of the size stay unstyled.
                    int last = measureSpan(cacheMessage, folderSize, first, 0);
                    if (last != -1) {
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(
                                R.color.common_blue)), first, first + last, flag);
                        builder.setSpan(new RelativeSizeSpan(1.5f), first, first + last, flag);
                        builder.setSpan(new StyleSpan(Typeface.BOLD), first, first + last, flag);
                    }
                    tipText.setText(builder);
                    // The ring is shown full and the animation is stopped, so the timer no longer
                    // overwrites this value.
                    progressView.setValue(100);
                    timerTask.cancel();
                } else {
                    cacheMessage = this.getResources().getString(R.string.no_cache_one) + "\n"
                            + this.getResources().getString(R.string.no_cache_two);
                    tipText.setText(cacheMessage);
                    progressView.setValue(0);
                    // An empty cache disables the button again, so clearing cannot be started.
                    clearCacheButton.setOnClickListener(null);
                    clearCacheButton.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_disdefault_focused));
                    timerTask.cancel();
                }
            } else {
                cacheMessage = this.getResources().getString(R.string.no_cache_one) + "\n"
                        + this.getResources().getString(R.string.no_cache_two);
                tipText.setText(cacheMessage);
                progressView.setValue(0);
                // This branch does not touch the button, so it keeps the disabled state set in
                // `onCreateView`.
                timerTask.cancel();
            }
        } catch (JSONException e) {
            L.logWithLevel(1, "FragmentClearCache JSONException error.");
        }
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.back:
                if (isPhone) {
                    getActivity().getFragmentManager().popBackStack();
                }
                break;

            case R.id.clear_cache:
                L.logTagged("UI_SETTINGS", "FragmentClearCache -> clearcachedata start");
                // The button is made unclickable until `showClearResult` runs, which blocks a
                // second task while one is in flight.
                clearCacheButton.setClickable(false);
                // The single empty string is only a placeholder; `clearCacheData` ignores its
                // parameters.
                new ClearCacheDataTask().execute(new String[]{""});
                break;
            default:
                L.logWithLevel(1, "unknow click");
                break;
            }
        }
    };

    /**
     * Raw AsyncTask: `doInBackground` returns the error code as an Object, and `onPostExecute`
     * casts it back to String on the UI thread.
     */
    class ClearCacheDataTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            L.infoWithTag("UI_SETTINGS", "FragmentClearCache -> ClearCacheDataTask clear start");
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return clearCacheData((String[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            showClearResult((String) result);
        }

        /**
         * ***************************************************************************<br>
         * clear the cached data.<br>
         * @param params
         * @return errorCode <br>
         * **************************************************************************
         */
        protected String clearCacheData(String... params) {
            String errorCode = SettingsBSImpl.getInstance().clearCacheData();
            L.logWithLevel(3, "errorCode = " + errorCode);
            return errorCode;
        }

        /**
         * ***************************************************************************<br>
         * show the clear result.<br>
         * @param errorCode
         * <br>
         * **************************************************************************
         */
        protected void showClearResult(String errorCode) {
            // Clickability is restored before the `isAdded` check, so it happens even when the
            // screen was left.
            clearCacheButton.setClickable(true);
            // The screen may have been left while the cache was cleared.
            if (!isAdded()) {
                return;
            }
            // An error code of "0" counts as success; any other value, including null, shows the
            // failure toast and leaves the cache display unchanged.
            if ("0".equals(errorCode)) {
                cacheMessage = FragmentClearCache.this.getResources()
                        .getString(R.string.already_clear)
                        + "\n"
                        +  cachedSize
                        + FragmentClearCache.this.getResources().getString(R.string.speace);
                SpannableStringBuilder builder = new SpannableStringBuilder(cacheMessage);
                int flag = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
                // `first` points at the "\n" that follows the prefix, so the highlighted range
                // starts on that newline.
                int first = FragmentClearCache.this.getResources().getString(
                        R.string.already_clear).length();
              //find the exact first size position 
                int afterIndex = FragmentClearCache.this.getResources().getString(
                        R.string.speace).length();
                // With `afterIndex` equal to the suffix length, the span is 1 plus the length of
                // `cachedSize`. For example, a 4-character size and a 2-character suffix give a
                // span of 5, covering the newline and the whole size.
                int last = measureSpan(cacheMessage, folderSize, first, afterIndex);
                if (last != -1) {
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(
                            R.color.common_blue)), first, first + last, flag);
                    builder.setSpan(new StyleSpan(Typeface.BOLD), first, first + last, flag);
                }
                tipText.setText(builder);
                progressView.setValue(0);
                // After a successful clear the button is disabled again, in the same way as for an
                // empty cache.
                clearCacheButton.setOnClickListener(null);
                clearCacheButton.setBackground(FragmentClearCache.this.getResources().getDrawable(
                        R.drawable.btn_disdefault_focused));
                timerTask.cancel();
                Toast.makeText(getActivity(), getString(R.string.cleardata_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.cleardata_failed), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(errorCode);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending size read so it cannot run after the fragment is destroyed, and ends
        // the ring's timer thread.
        handler.removeCallbacks(updateRunnable);
        timer.cancel();
        L.infoWithTag("UI_SETTINGS", "FragmentClearCache -> onDestroy end");
    }
}

/*
 * A ListView with a pull-to-refresh header. initView inflates the header, hides it with a negative
 * top padding equal to its measured height, and adds it as the first, unselectable row. onScroll
 * records the first visible position, so touch handling can begin tracking a drag only at the top
 * of the list. handleDown, handleMove and handleUp then move the state field among DONE,
 * HAS_PULLED, HAS_RELEASED and REFRESHING, and updateHeaderByState redraws the header for the
 * current state. A release in HAS_RELEASED calls the registered OnRefreshListener, and the caller
 * must later call onRefreshComplete or setRefreshState(false) to hide the header again.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.ParseException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 自定义节点属性，下拉刷新listview
 */ 
public class MyMailListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Minimum height given to the arrow image; hiding the header and the drag threshold both use
	 * the measured height in headContentHeight instead.
	 */
	private static final int HEADER_HEIGHT = 50;
    
    private static final String TAG = "UI_MAIL_LIST";

    /**
     * Values of state: REFRESHING pins the header open with the progress animation running,
     * HAS_RELEASED is a drag past the threshold where lifting starts a refresh, HAS_PULLED is a
     * shorter drag where lifting cancels, and DONE is the idle, hidden header.
     */
    private final static int REFRESHING = 2;

    private final static int HAS_RELEASED = 0;

    private final static int HAS_PULLED = 1;

    private final static int DONE = 3;

    private final static int HAS_DRAG = 4;

    private int state = DONE;

    private LayoutInflater inflater;

    private LinearLayout headView;

    private TextView tipsTextview;

    private TextView lastUpdatedTextView;

    private ImageView arrowImageView;

    private ImageView progressBar;

    private RotateAnimation animation;

    private RotateAnimation reverseAnimation;

    /**
     * Stays false until setOnRefreshListener runs; while false, onTouchEvent passes every event
     * straight to ListView.
     */
    private boolean refreshEnabled;

    // 用于保证startY的值在一个完整的touch事件中只被记录一次
    private boolean touchRecorded;

    private int visibleItemCount = 0;

    /**
     * Y of the touch at the moment tracking began; every drag distance in handleMove is measured
     * from it.
     */
    private int startY;

    /**
     * Updated by onScroll; position 0 is the header row, so 0 means the list is at its top.
     */
    private int firstVisibleItem;

    // 从“释放刷新”退回到“下拉刷新”时播放箭头回转动画
    private boolean backFromRelease;

    /**
     * Used both as the negative top padding that hides the header and as the threshold that one
     * third of the drag distance must reach.
     */
    private int headContentHeight;

    private int headContentWidth;
    /**
     * Receives onRefresh when a drag is released past the threshold; setting it is also what turns
     * pull-to-refresh on.
     */
    private OnRefreshListener listener;
    private Context context;
    private Resources resources;

    private RelativeLayout contentLayout = null;

    private RelativeLayout refreshingLayout = null;

    /**
     * Frame animation taken from the progress image's background; it runs only while the state is
     * REFRESHING.
     */
    private AnimationDrawable progressAnimation = null;
    /**
     * While true, onTouchEvent skips all pull handling.
     */
    private boolean searchMode = false;

    public MyMailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }



    public MyMailListView(Context context) {
        this(context, null);
    }

    private void initView(Context context) {
        // In a layout preview nothing is inflated, so every header field stays null there.
        if (isInEditMode()) {
            return;
        }
        this.context = context;
        resources = context.getResources();
        setCacheColorHint(resources.getColor(R.color.lucency));
        inflater = LayoutInflater.from(this.context);

        headView = (LinearLayout) inflater.inflate(R.layout.hybrid_head, null);

        arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
        arrowImageView.setMinimumHeight(HEADER_HEIGHT);
        arrowImageView.setMinimumWidth(70);
        refreshingLayout = (RelativeLayout) headView.findViewById(R.id.mail_refreshing);
        contentLayout = (RelativeLayout) headView.findViewById(R.id.head_contentLayout);

        progressBar = (ImageView) headView.findViewById(R.id.head_progressBar);

        tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);

        lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

        // The progress image's background in the layout must be an AnimationDrawable, or this cast
        // throws.
        progressAnimation = (AnimationDrawable) progressBar.getBackground();

        // The header is not attached yet, so it is measured by hand to learn its height before the
        // first layout pass.
        measureView(headView);
        headContentHeight = headView.getMeasuredHeight();
        headContentWidth = headView.getMeasuredWidth();

        // A top padding of minus the header's height pushes all of its content above the list's
        // top edge, which hides it.
        headView.setPadding(0, -1 * headContentHeight, 0, 0);

        headView.invalidate();

        L.infoWithTag(TAG, "MyListView -> width:" + headContentWidth + " height:" + headContentHeight);

        addHeaderView(headView, null, false);

        // Turns the arrow from -180 back to 0 degrees in 200 ms; fill-after keeps the final angle.
        // It plays when a drag drops back below the threshold.
        animation =
                new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);

        // Turns the arrow from 0 to -180 degrees in 250 ms when a drag crosses the threshold, and
        // fill-after keeps it flipped while in HAS_RELEASED.
        reverseAnimation =
                new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseAnimation.setInterpolator(new LinearInterpolator());
        reverseAnimation.setFillAfter(true);
        reverseAnimation.setDuration(250);
        state = DONE;
        refreshEnabled = false;

        setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pull handling is skipped while mail is syncing, when no listener is set, when the mail
        // mode is 1, or in search mode.
        if (MailMainFragment.isMailSyncing() || !refreshEnabled
                || 1 == MailMainFragment.getMailMode() || searchMode) {
            return super.onTouchEvent(event);
        }

        // Every event still reaches ListView after this handling, so ordinary scrolling keeps
        // working during a pull.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleDown(event);
                break;
            case MotionEvent.ACTION_UP:
                handleUp(event);
                break;

            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops an unfinished drag back to idle without refreshing; a
                // refresh that is already running is left alone.
                if (state == HAS_PULLED || state == HAS_RELEASED) {
                    state = DONE;
                    updateHeaderByState();
                }
                backFromRelease = false;
                touchRecorded = false;
                break;

            default:
                L.infoWithTag(TAG, "MyListView ->  onTouchEvent default");
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Lifting the finger in HAS_PULLED hides the header again, while in HAS_RELEASED it pins the
     * header open and fires the listener. The per-gesture flags are then cleared, so the next
     * touch records a new start point.
     */
    private void handleUp(MotionEvent event) {
        if (state == HAS_PULLED) {
            state = DONE;
            updateHeaderByState();
            L.infoWithTag(TAG, "MyListView -> up to refresh to done");
        } else if (state == HAS_RELEASED) {
            state = REFRESHING;
            updateHeaderByState();

            notifyRefresh();

            L.infoWithTag(TAG, "MyListView -> release to done");
        }

        backFromRelease = false;
        touchRecorded = false;
    }

    /**
     * 下拉
     * @param event
     */
    private void handleDown(MotionEvent event) {
        // The start point is recorded only once per gesture and only when the header row is the
        // first visible item; otherwise handleMove records it later.
        if (touchRecorded || firstVisibleItem != 0) {
            return;
        }
        startY = (int) event.getY();
        touchRecorded = true;
        L.infoWithTag(TAG, "MyListView -> down remeber current location");
    }

    /**
     * 移动
     * @param event
     */
    private void handleMove(MotionEvent event) {
        final int moveY = (int) event.getY();
        // Covers a gesture that began mid-list: when scrolling reaches the top, the current Y
        // becomes the start point.
        if (!touchRecorded && firstVisibleItem == 0) {
            startY = moveY;
            touchRecorded = true;
            L.infoWithTag(TAG, "MyListView -> [onTouchMove]remember begin location");
        }
        // Moves are ignored while a refresh runs, or before a start point is known.
        if (state == REFRESHING || !touchRecorded || state == HAS_DRAG) {
            return;
        }
        // Once the first visible position is greater than the visible item count, the drag is
        // abandoned: state becomes DONE without redrawing the header.
        if (firstVisibleItem > visibleItemCount) {
            state = DONE;
            return;
        }
        if (state == HAS_RELEASED) {
            setSelection(0);
            // The drag counts at one third of finger travel. With a 60 px header, a 150 px drag
            // gives 50, which is below 60, so HAS_RELEASED falls back to HAS_PULLED; a zero or
            // upward drag returns to DONE.
            if ((moveY - startY) / 3 < headContentHeight && moveY - startY > 0) {
                state = HAS_PULLED;
                updateHeaderByState();
                L.infoWithTag(TAG, "MyListView -> release to refresh");
            } else if (moveY - startY <= 0) {
                state = DONE;
                updateHeaderByState();
                L.infoWithTag(TAG, "MyListView -> release to done");
            }
        }

        if (state == HAS_PULLED) {
            // Keeping the selection at 0 holds the list at its top, so the finger moves the header
            // instead of scrolling rows.
            setSelection(0);
            // With a 60 px header, a 180 px drag gives 60, which is at least 60, so the state
            // switches to HAS_RELEASED. backFromRelease is set so that a later drop back to
            // HAS_PULLED plays the return rotation of the arrow.
            if ((moveY - startY) / 3 >= headContentHeight) {
                backFromRelease = true;
                state = HAS_RELEASED;
                updateHeaderByState();
                L.infoWithTag(TAG, "MyListView -> done or up to refresh to release");
            } else if (moveY - startY <= 0) {
                state = DONE;
                updateHeaderByState();
                L.infoWithTag(TAG, "MyListView -> done or up to refresh to done");
            }
        }

        if (state == HAS_RELEASED) {
            // The header follows the finger: padding is one third of the drag minus the header
            // height. At 180 px with a 60 px header this is 0, so the header is fully shown;
            // longer drags make it positive and stretch the header down.
            headView.setPadding(0, (moveY - startY) / 3 - headContentHeight, 0, 0);
        }

        if (state == HAS_PULLED) {
            // Same formula for the short drag: 90 px with a 60 px header gives -30, so half of the
            // header is visible.
            headView.setPadding(0, -1 * headContentHeight + (moveY - startY) / 3, 0, 0);
        }

        // From idle, any downward movement starts a pull. The padding updates on the next move
        // event, because the checks above have already run for this one.
        if (state == DONE && moveY - startY > 0) {
            state = HAS_PULLED;
            updateHeaderByState();
        }
    }

    /**
     * Sets the header's visibility, arrow, text and progress animation for the current state.
     * Padding is set here only for REFRESHING and DONE; for the two drag states, handleMove sets
     * it.
     */
    private void updateHeaderByState() {
        switch (state) {
            case HAS_RELEASED:
                if (progressAnimation.isRunning()) {
                    progressAnimation.stop();
                }
                refreshingLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.startAnimation(reverseAnimation);
                tipsTextview.setText(resources.getString(R.string.release_to_refresh));
                L.infoWithTag(TAG, "MyListView -> current status,release");
                break;
            case HAS_PULLED:
                if (progressAnimation.isRunning()) {
                    progressAnimation.stop();
                }
                refreshingLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                // The arrow rotates back only when arriving from HAS_RELEASED; coming from DONE it
                // stays unrotated, because its animation was just cleared.
                if (backFromRelease) {
                    backFromRelease = false;
                    arrowImageView.clearAnimation();
                    arrowImageView.startAnimation(animation);
                    tipsTextview.setText(resources.getString(R.string.pull_to_refresh));
                } else {
                    tipsTextview.setText(resources.getString(R.string.pull_to_refresh));
                }
                L.infoWithTag(TAG, "MyListView -> current status,up to refresh");
                break;
            case REFRESHING:
                // Zero padding shows the whole header. It stays that way during the refresh,
                // because handleMove ignores moves in REFRESHING.
                headView.setPadding(0, 0, 0, 0);
                if (!progressAnimation.isRunning()) {
                    progressAnimation.start();
                }
                refreshingLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                arrowImageView.clearAnimation();
                tipsTextview.setText(resources.getString(R.string.loading));
                L.infoWithTag(TAG, "MyListView -> current status,refreshing");
                break;
            case DONE:
                headView.setPadding(0, -1 * headContentHeight, 0, 0);
                if (progressAnimation.isRunning()) {
                    progressAnimation.stop();
                }
                refreshingLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                // Resets the arrow image as the header returns to its hidden state.
                arrowImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
                tipsTextview.setText(resources.getString(R.string.pull_to_refresh));
                L.infoWithTag(TAG, "MyListView -> current status，done");
                break;
            default:
                L.infoWithTag(TAG, "MyListView ->  updateHeaderViewByState default");
                break;
        }
    }

    /**
     * Registering a listener is what enables the pull gesture.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        listener = refreshListener;
        refreshEnabled = true;
    }

    /**
     * 刷新
      * @Description:  关闭界面刷新状态 
      */ 
    public void onRefreshComplete() {
        // Stamps the current time as the last update, then returns the header to idle and hides
        // it.
        lastUpdatedTextView.setText(resources.getString(R.string.last_updated)
                + formatDate(new Date(), "MM-dd HH:mm"));
        state = DONE;
        updateHeaderByState();
    }

    private void notifyRefresh() {
        // Called only from handleUp; it does nothing when no listener is set.
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * The width spec comes from getChildMeasureSpec with zero size and padding. The height is
     * exact when the layout gives a positive height, and unspecified otherwise, so the header
     * takes its natural height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int childHeightSpec;
        int lpHeight = params.height;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public interface OnRefreshListener {
        public void onRefresh();
    }

    /**
     * Attaching an adapter through this overload sets the last-updated label to the current time.
     */
    public void setAdapter(BaseAdapter adapter) {
        lastUpdatedTextView.setText(resources.getString(R.string.last_updated)
                + formatDate(new Date(), "MM-dd HH:mm"));
        super.setAdapter(adapter);
    }

    /**
     * 将Date类型的时间转换为指定格式的字符串
     * @param date :
     *            时间，Date类型
     * @param sFormat :
     *            输出格式 如：MM-dd HH:mm:ss
     * @return 字符串格式的时间，如：07-27 11:23
     */
    public static String formatDate(Date date, String sFormat) {
        // An empty format or a null date gives an empty string; a null format throws
        // NullPointerException from isEmpty.
        if (sFormat.isEmpty() || date == null) {
            L.infoWithTag(TAG, "MyListView -> getFormattedDateStr-->Parameters are not legitimate!");
            return "";
        }
        SimpleDateFormat sdf;
        String sDate = "";

        try {
            // The default date formatter is reused, and its pattern is replaced with sFormat.
            sdf = (SimpleDateFormat) DateFormat.getDateInstance();
            sdf.applyPattern(sFormat);
            sDate = sdf.format(date);
        } catch (ParseException e) {
            L.logWithLevel(1, "MyListView failed to getFormattedDate");
        }
        return sDate;
    }

    /**
      * @Description:  设置刷新状态
      * @param isRefreshState 
     */
    public void setRefreshState(boolean isRefreshState) {
        L.infoWithTag(TAG, "MyListView -> setRefreshState isRefreshState = " + isRefreshState);
        if (isRefreshState) {
            state = REFRESHING;
        } else {
            state = DONE;
        }
        updateHeaderByState();
        
    }



    
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }



    @Override
    protected void onAnimationEnd() {
        // 关闭硬件加速
        super.onAnimationEnd();
        // The switch to a software layer is posted to run after the current callback returns,
        // rather than running inside it.
        post(new Runnable() {

            @Override
            public void run() {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

        });
    }

}

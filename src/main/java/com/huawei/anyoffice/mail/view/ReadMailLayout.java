/*
 * Vertical container for reading one mail that turns three touch gestures into callbacks. A
 * rightward swipe started near the left edge fires the sideslip listener. Pulling down while the
 * content scroll view is at its top reveals a header and, past a threshold, asks for the previous
 * mail; pulling up at the bottom reveals a footer and asks for the next one. onInterceptTouchEvent
 * decides on ACTION_DOWN and ACTION_MOVE whether to take the gesture, setting sideslipFlag,
 * subjectScrollFlag and refreshState, and onTouchEvent then drives it. Both pulls move one thing,
 * the header's negative top margin, which shifts every child. The header is added at construction,
 * the footer and content views only in onFinishInflate.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;

public class ReadMailLayout extends LinearLayout {

	/**
	 * Values of headerState and footerState: PULL_TO_REFRESH while a pull is short of its
	 * threshold, RELEASE_TO_REFRESH once releasing would load a mail.
	 */
	private static final int PULL_TO_REFRESH = 2;

	private static final int RELEASE_TO_REFRESH = 3;
	
	/**
	 * Values of refreshState, chosen in isRefreshViewScroll: PULL_UP_STATE when the content is at
	 * its bottom and the finger moves up, PULL_DOWN_STATE when it is at its top and the finger
	 * moves down; -1 means no pull.
	 */
	private static final int PULL_UP_STATE = 0;

	private static final int PULL_DOWN_STATE = 1;


	/**
	 * sideslipFlag and subjectScrollFlag take these values on ACTION_DOWN and are compared on
	 * ACTION_MOVE; 0 means off.
	 */
	private static final int SIDESLIP_FLAG = 1;

	private static final int SUBJECT_SCROLL_FLAG = 1;

	private LayoutInflater inflater;

	private View headerView;

	private TextView headerText;

	private ImageView headerArrow;

	/**
	 * Measured header height; a top margin of -headerHeight is the hidden rest position, and 0 is
	 * the previous-mail threshold.
	 */
	private int headerHeight;

	private OnHeaderLoadPreEmailListener headerLoadPreEmailListener;

	private OnFooterLoadNextEmailListener footerLoadNextEmailListener;

	private OnSideslipListener sideslipListener;

	private View footerView;

	private TextView footerText;

	private ImageView footerArrow;

	/**
	 * Measured footer height; a header margin of -(headerHeight + footerHeight) or lower is the
	 * next-mail threshold.
	 */
	private int footerHeight;

	private int headerState;

	private int footerState;

	private int refreshState = -1;

	private RotateAnimation flipUpAnimation;

	private RotateAnimation flipDownAnimation;

	private GestureDetector gestureDetector;

	private VelocityTracker velocityTracker;

	/**
	 * Width from the left edge, in pixels from a dimension resource, within which an ACTION_DOWN
	 * can start a sideslip.
	 */
	private float sideslipWidth;

	/**
	 * Raw screen X at ACTION_DOWN and at the latest ACTION_MOVE in onTouchEvent; their difference
	 * is the swipe distance.
	 */
	private float downRawX, moveRawX;

	/**
	 * Set once the sideslip listener has fired, so it fires at most once per gesture and the
	 * release skips the pull logic; cleared on ACTION_DOWN in onInterceptTouchEvent.
	 */
	private boolean isSideslipping = false;

	/**
	 * Detector result for the current event: true only for a scroll whose vertical part is at
	 * least its horizontal part.
	 */
	private boolean isScrollUpDown = false;

	private int sideslipFlag = 0;

	private float downX;

	/**
	 * Raw Y of the previous handled event; each ACTION_MOVE in onTouchEvent passes only its own
	 * step to moveHeader.
	 */
	private int lastRawY;

	private int subjectScrollFlag = 0;

	private View subjectArea;

	private TextView subjectText;

	private ScrollView contentScrollView;
	
	private boolean isFirst = false; // whether the mail is the first one
	
	private boolean isEnd = false; // whether the mail is the the last one

	
	public ReadMailLayout(Context context) {
		this(context, null);
	}

	public ReadMailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs in the constructor, so the header becomes the first child, ahead of any children
	 * inflated from XML.
	 */
	private void init() {
		inflater = LayoutInflater.from(getContext());
		
		// Rotation from 0 to -180 degrees about the arrow's centre; with fillAfter the arrow stays
		// turned when the animation ends.
		flipUpAnimation = new RotateAnimation(0, -180,
				 RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				 RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		 flipUpAnimation.setInterpolator(new LinearInterpolator());
		 flipUpAnimation.setDuration(250);
		 flipUpAnimation.setFillAfter(true);
		 	
		 // Rotate downward animation
		 flipDownAnimation = new RotateAnimation(-180, 0,
		 RotateAnimation.RELATIVE_TO_SELF, 0.5f,
		 RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		 flipDownAnimation.setInterpolator(new LinearInterpolator());
		 flipDownAnimation.setDuration(250);
		 flipDownAnimation.setFillAfter(true);

		sideslipWidth = getResources().getDimension(
				R.dimen.mail_read_faling_width);
		gestureDetector = new GestureDetector(getContext(), new ReadMailGestureListener());

		addHeaderView();
	}

	private void addHeaderView() {
		headerView = inflater.inflate(R.layout.header_prompt, this, false);
		headerText = (TextView) headerView.findViewById(R.id.tv_Header);
		headerArrow = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
		// Measured before any layout pass so headerHeight is known now; the margin set below is
		// the one moveHeader later changes.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, headerHeight);
		// set the top margin,hiding header to the top
		params.topMargin = -(headerHeight);

		addView(headerView, params);
	}

	@Override
	protected void onFinishInflate() {
		// By now the XML children are attached, so the footer lands after them as the last child
		// and the content ids can be found.
		super.onFinishInflate();
		addFooterView();
		findContentViews();
	}

	private void findContentViews() {
		contentScrollView = (ScrollView) findViewById(R.id.read_mail_content_scroll_view);
		subjectArea = findViewById(R.id.read_mail_subject_area);
		subjectText = (TextView) findViewById(R.id.read_mail_subject);
	}

	/**
	 * Added with no negative margin: it sits below the content and only comes into view when the
	 * header's margin drops under -headerHeight.
	 */
	private void addFooterView() {
		footerView = inflater.inflate(R.layout.footer_prompt, this, false);
		footerArrow = (ImageView) footerView.findViewById(
				R.id.footer_arrowImageView);
		footerText = (TextView) footerView.findViewById(R.id.tv_Footer);
		measureView(footerView);
		footerHeight = footerView.getMeasuredHeight();
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, footerHeight);
		
		addView(footerView, params);
	}

	/**
	 * subview measure utility
	 * 
	 * @param child
	 */
	private void measureView(View child) {
		// Falls back to MATCH_PARENT by WRAP_CONTENT when the view has no layout params yet.
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		// The width spec comes from a zero-size parent spec; only the measured height is used
		// afterwards.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0 + 0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		// A positive fixed height is measured exactly; MATCH_PARENT, WRAP_CONTENT or 0 get an
		// UNSPECIFIED spec, so the view reports its natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector is fed every intercepted event; only onScroll is overridden, so ACTION_DOWN
		// gives false and a move gives true when mostly vertical.
		isScrollUpDown = gestureDetector.onTouchEvent(ev);
		int rawY = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> onInterceptTouchEvent downX" + downX);
			// Example: with sideslipWidth 40 px, a touch at x = 25 arms a sideslip and one at x =
			// 60 does not.
			if (downX < sideslipWidth) {
				sideslipFlag = SIDESLIP_FLAG;// the min width allowed slide
			} else {
				sideslipFlag = 0;
			}
			// subjectArea lies inside the scroll view's content, so the touch is moved into that frame.
			float contentY = ev.getY() - contentScrollView.getTop() + contentScrollView.getScrollY();
			// Example: touch y 500, scroll view top 100, scrollY 300 gives contentY 700, tested
			// against the subject area's top and bottom.
			if (subjectArea.getTop() < contentY && subjectArea.getBottom() > contentY
					&& (10 <= subjectText.getLineCount())) {
				// when line exceed 10, we will allow subject can scroll
				subjectScrollFlag = SUBJECT_SCROLL_FLAG;
			} else {
				subjectScrollFlag = 0;
			}
			// A new gesture clears the sideslip latch and sets the baseline for the first move's
			// delta.
			isSideslipping = false;
			lastRawY = rawY;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downX = 100; // only for restore the downX
			break;
		case MotionEvent.ACTION_MOVE:
			// Order matters: an armed sideslip takes the whole gesture even if it is vertical,
			// then a long subject leaves it to the children, and only otherwise may a vertical
			// pull at an edge be taken.
			if (sideslipFlag == SIDESLIP_FLAG) {
				L.infoWithTag("UI_MAIL_WR",
						"ReadMailLayout -> onInterceptTouchEvent SIDESLIP_FLAG");
				// Returning true sends this and later events of the gesture to onTouchEvent, and
				// the child receives a cancel.
				return true;
			}
			if (subjectScrollFlag == SUBJECT_SCROLL_FLAG) {
				L.infoWithTag("UI_MAIL_WR",
						"ReadMailLayout -> onInterceptTouchEvent SUBJECT_SCROLL_FLAG");
				return false;
			}
			if (isScrollUpDown) {
				L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> onInterceptTouchEvent isScrollUpDown");
				// lastRawY still holds the ACTION_DOWN position here, so the delta is the whole
				// distance since the touch began.
				if (isRefreshViewScroll(rawY - lastRawY)) {
					return true;
				}
			}
			break;
		default:
			L.infoWithTag("UI_MAIL_WR", "ReadMailLayout ->  onInterceptTouchEvent default");
			break;
		}
		return false;
	}

	/**
	 * Picks the pull direction from the content scroll view's position; returns false while the
	 * content can still scroll in the finger's direction.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		if (contentScrollView != null) {
			View childView = contentScrollView.getChildAt(0);
			// Positive deltaY means the finger moved down; the pull-up branch treats the content
			// as at its bottom when the first child's height is at most this layout's height plus
			// scrollY, e.g. child 1800, height 1000, scrollY 800.
			if (deltaY > 0 && contentScrollView.getScrollY() == 0) {
				// the distance from head of contentView to head of screen == 0
				refreshState = PULL_DOWN_STATE;
				return true;
			}
			else if (deltaY < 0
					&& childView.getMeasuredHeight() <= getHeight()
							+ contentScrollView.getScrollY()) {
				// the scroll length from pull to current == 
				// the distance from content to screen(could not scroll)
				refreshState = PULL_UP_STATE;
				L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> isRefreshViewScroll PULL_UP_STATE");
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// trace the velocity
		trackVelocity(ev);
		int rawY = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downRawX = ev.getRawX();
			L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> onTouchEvent ACTION_DOWN" + rawY);
			break;
		case MotionEvent.ACTION_MOVE:
			L.infoWithTag("UI_MAIL_WR",
					"ReadMailLayout -> onTouchEvent isInterceptBySideslip" + isSideslipping);

			// A sideslip fires only on a rightward move of over 150 px since ACTION_DOWN at over
			// 200 px/s; e.g. 180 px at 350 px/s fires, 180 px at 120 px/s waits. The break keeps a
			// sideslip gesture from moving the header.
			if (sideslipFlag == SIDESLIP_FLAG) {
				moveRawX = ev.getRawX();
				int distanceX = (int) (moveRawX - downRawX);
				int xSpeed = getScrollVelocity();
				L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> onTouchEvent  distanceX"
						+ distanceX);
				L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> onTouchEvent  xSpeed" + xSpeed);
				if (!isSideslipping && distanceX > 150 && xSpeed > 200) {
					isSideslipping = true;
					if (sideslipListener != null) {
						sideslipListener.onSideslip(this);
					}
				}
				break;
			}
			if (isScrollUpDown) {
				// This is one move's step, because lastRawY is updated after every move;
				// moveHeader scales it by 0.3.
				int dValue = rawY - lastRawY;
				L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> onTouchEvent " + "ACTION_MOVE" + dValue);
				if (refreshState == PULL_DOWN_STATE) {
					L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> onTouchEvent " +
							" pull down! go to pre");
					updateHeaderArrow(dValue);
				}
				else if (refreshState == PULL_UP_STATE) {
					L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> onTouchEvent " +
							" pull up! go to next");
					updateFooterArrow(dValue);
				}
				lastRawY = rawY;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The tracker is released at the end of each gesture; trackVelocity obtains a new one
			// on the next event.
			recycleVelocityTracker();
			// After a sideslip the release does nothing more, so one gesture cannot both sideslip
			// and load a mail.
			if (!isSideslipping) {
				int margin = 0;
				if (refreshState == PULL_DOWN_STATE) {
					margin = getHeaderTopMargin();
					// A margin of 0 or more means the header was dragged fully into view, the
					// release point for the previous mail.
					if (margin >= 0) {
						L.infoWithTag("UI_MAIL_WR",
								"ReadMailLayout -> onTouchEvent start to load pre E-mail");
						if (headerLoadPreEmailListener != null) {
							headerLoadPreEmailListener
									.onHeaderLoadPreEmail(this);//回调该方法
						}
						resetState();
					} else {
						L.infoWithTag("UI_MAIL_WR",
								"ReadMailLayout -> onTouchEvent mHeaderView resume");
					}
					// Whether or not a load was triggered, the header returns to its hidden margin
					// and the content to its top.
					setHeaderTopMargin(-headerHeight);
					contentScrollView.scrollTo(0, 0);
				}
				else if (refreshState == PULL_UP_STATE) {
					margin = getHeaderTopMargin();
					// Example with header and footer both 60 px: a margin of -120 or lower
					// requests the next mail; -100 only springs back.
					if (Math.abs(margin) >= headerHeight + footerHeight) {
						L.infoWithTag("UI_MAIL_WR",
								"ReadMailLayout -> onTouchEvent start to load next E-mail");
						if (footerLoadNextEmailListener != null) {
							footerLoadNextEmailListener
									.onFooterLoadNextEmail(this);
						}
						resetState();
					} else {
						L.infoWithTag("UI_MAIL_WR", "ReadMailLayout -> onTouchEvent resume");
					}
					setHeaderTopMargin(-headerHeight);
				}
			}
			break;
		default:
			L.infoWithTag("UI_MAIL_WR", "ReadMailLayout ->  onTouchEvent default");
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * At a margin of 0 or more the arrow flips once into RELEASE_TO_REFRESH; between hidden and 0
	 * the animation restarts on each move with PULL_TO_REFRESH; at -headerHeight or less nothing
	 * changes.
	 */
	private void updateHeaderArrow(int delta) {
		int pre;
		pre = moveHeader(delta);
		if (pre >= 0) {
			if (headerState != RELEASE_TO_REFRESH) {
				headerArrow.clearAnimation();
				headerArrow.startAnimation(flipUpAnimation);
				headerState = RELEASE_TO_REFRESH;
			}
		} else if (pre < 0 && pre > -headerHeight) {
			headerArrow.clearAnimation();
			headerArrow.startAnimation(flipUpAnimation);
			headerState = PULL_TO_REFRESH;
		}
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	/**
	 * setLayoutParams requests a new layout, so every child shifts with the header.
	 */
	private void setHeaderTopMargin(int topMargain) {
		LayoutParams params = (LayoutParams) headerView
				.getLayoutParams();
		params.topMargin = topMargain;
		headerView.setLayoutParams(params);
		invalidate();
	}

	/**
	 * Shifts the header's top margin by 30% of the finger step and returns the new margin; this
	 * one margin drives both the pull-down header and the pull-up footer.
	 */
	private int moveHeader(int delta) {
		LayoutParams params = (LayoutParams) headerView
				.getLayoutParams();
		// Example: margin -60 and step +20 give -54; with a 60 px header a pull-down needs about
		// 200 px of finger travel to reach 0.
		float crisis = params.topMargin + delta * 0.3f;
		// On the first mail the margin freezes once it reaches 0; on the last mail it freezes at
		// twice the header height above; if both are set only the first-mail limit applies.
		if (isFirst) {
			if (params.topMargin >= 0) {
				crisis = params.topMargin;
			}
		}
		else if (isEnd) {
			if (Math.abs(params.topMargin) >= (headerHeight * 2)) {
				crisis = params.topMargin;
			}
		}
		// By operator precedence this is two cases: in a pull-up a downward step is ignored while
		// the margin is within headerHeight of 0, and in a pull-down an upward step is ignored at
		// or below -headerHeight, so the header stops near its hidden position.
		if (delta > 0 && refreshState == PULL_UP_STATE
				&& Math.abs(params.topMargin) <= headerHeight
				|| delta < 0 && refreshState == PULL_DOWN_STATE
				&& Math.abs(params.topMargin) >= headerHeight) {
			return params.topMargin;
		}

		// The cast truncates toward zero, so -59.1 becomes -59.
		params.topMargin = (int) (crisis);
		headerView.setLayoutParams(params);
		invalidate();
		return params.topMargin;
	}

	/**
	 * Like updateHeaderArrow for the footer, but the threshold is |margin| of headerHeight +
	 * footerHeight or more; below it the animation restarts on each move.
	 */
	private void updateFooterArrow(int dValue) {
		int pre;
		pre = moveHeader(dValue);
		if (Math.abs(pre) >= headerHeight + footerHeight) {
			if (footerState != RELEASE_TO_REFRESH) {
				footerArrow.clearAnimation();
				footerArrow.startAnimation(flipUpAnimation);
				footerState = RELEASE_TO_REFRESH;
			}
		} else if (Math.abs(pre) < headerHeight + footerHeight) {
			footerArrow.clearAnimation();
			footerArrow.startAnimation(flipUpAnimation);
			footerState = PULL_TO_REFRESH;
		}
	}

	private void trackVelocity(MotionEvent event) {
		// Obtained lazily on the first event after a release, then fed every event onTouchEvent
		// sees.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * velocity getter
	 * 
	 * @return x velocity
	 */
	private int getScrollVelocity() {
		// Units of 1000 give pixels per second; the absolute value means a fast leftward move
		// passes the speed test too, so direction rests on distanceX.
		velocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) velocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	/**
	 * load pre Email listener
	 * 
	 * @param onRefreshListener
	 */
	public void setOnHeaderLoadPreEmailListener(
			OnHeaderLoadPreEmailListener onRefreshListener) {
		headerLoadPreEmailListener = onRefreshListener;
	}
	/**
	 * load next Email listener
	 * 
	 * @param onRefreshListener
	 */
	public void setOnFooterRefreshListener(
			OnFooterLoadNextEmailListener onRefreshListener) {
		footerLoadNextEmailListener = onRefreshListener;
	}

	/**
	 * sideslip Listener
	 * 
	 * @param sideslip
	 */
	public void setOnSideslipListener(OnSideslipListener sideslip) {
		sideslipListener = sideslip;
	}

	/**
	 * reset state
	 */
	public void resetState() {
		// onTouchEvent calls this after a load callback; it clears the sideslip arm and the pull
		// direction.
		sideslipFlag = 0;
		refreshState = -1;
	}

	/**
	 * marks the mail as the first one and updates the pull down prompt
	 * @param bIsFirst
	 */
	public void setFirst(boolean bIsFirst) {
		// headerText is assigned in the constructor, so this can run before inflation finishes;
		// moveHeader reads isFirst.
		isFirst = bIsFirst;
		String sPullDown = null;
		if (isFirst) {
			sPullDown = getResources().getString(
					R.string.pull_down_first);
		}
		 else {
			sPullDown = getResources().getString(
					R.string.pull_down_prompt);
		}
		headerText.setText(sPullDown);
	}
	
	/**
	 * marks the mail as the last one and updates the pull up prompt
	 * @param bIsEnd
	 */
	public void setEnd(boolean bIsEnd) {
		// footerText is assigned only in onFinishInflate, so this must run after the layout has
		// finished inflating.
		isEnd = bIsEnd;
		String sPullUp = null;
		if (isEnd) {
			sPullUp = getResources().getString(
					R.string.pull_up_end);
		}
		 else {
			sPullUp = getResources().getString(
					R.string.pull_up_prompt);
		}
		footerText.setText(sPullUp);
	}
	
	/**
	 * pull down listener
	 */
	public interface OnHeaderLoadPreEmailListener {
		void onHeaderLoadPreEmail(ReadMailLayout layout);
	}

	/**
	 * pull up listener
	 */
	public interface OnFooterLoadNextEmailListener {
		void onFooterLoadNextEmail(ReadMailLayout layout);
	}

	/**
	 * sideslip listener
	 */
	public interface OnSideslipListener {
		void onSideslip(ReadMailLayout layout);
	}

	/**
	 * Only onScroll is overridden, so the detector returns true just for scrolls whose vertical
	 * distance is at least the horizontal one, e.g. dx 5, dy 12.
	 */
	class ReadMailGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return Math.abs(distanceY) >= Math.abs(distanceX);
		}
	}

}

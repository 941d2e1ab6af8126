/*
 * Keeps a scrollable tab row in step with a ViewPager. setViewPager() builds one TextView tab per
 * adapter page and registers PageListener. From then on, page scrolls update currentPosition and
 * currentPositionOffset, which drive both the strip's scroll position and where onDraw places the
 * indicator. Page selection updates selectedPosition, which only recolours the tab texts. Styling
 * setters re-run updateTabStyles() only once a pager is attached, because the tabs do not exist
 * before that.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's page titles. Tapping a tab
 * shows its page; the tab of the shown page is drawn in the indicator colour and, unless turned
 * off, underlined by a sliding indicator. The strip scrolls to keep the shown tab in view.
 * Attributes: the PagerSlidingTabStrip styleable (colours, heights, paddings, expand, all caps).
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager pager;

    private int tabCount;

    /**
     * This is the page whose left edge is showing while the pager scrolls. It can differ from
     * selectedPosition during a swipe, and it is what the indicator and the strip's scrolling
     * follow.
     */
    private int currentPosition;

    /**
     * This is the fraction, from 0 up to but not including 1, of the way from currentPosition to
     * the next page. onDraw uses it to slide the indicator.
     */
    private float currentPositionOffset;

    /**
     * This is the page the pager last selected. Only the text colour of its tab depends on it.
     */
    private int selectedPosition;

    private int indicatorColor = 0xFF1E88E5;

    private int underlineColor = 0x1A000000;

    private int dividerColor = 0x1A000000;

    private int indicatorHeight;

    private int underlineHeight;

    private int dividerPadding;

    private int tabPadding;

    private int scrollOffset;

    private int tabBackgroundResId;

    private boolean shouldExpand;

    private boolean textAllCaps = true;

    private boolean shouldIndicator = true;

    private int lastScrollX;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setFillViewport makes the tab container at least as wide as the strip, so tabs with
        // weights (shouldExpand) share the full width. setWillNotDraw(false) is needed because the
        // strip is a view group, and without it onDraw, which paints the underline, indicator and
        // dividers, would not be called.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        // These dp defaults are set before the attributes are read, so each attribute that is
        // present overrides its default and each absent one keeps it.
        indicatorHeight = dp(3);
        underlineHeight = dp(1);
        dividerPadding = dp(12);
        tabPadding = dp(24);
        scrollOffset = dp(52);

        // The TypedArray must be recycled once the reads below are done, which is why a.recycle()
        // comes last.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
        indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, indicatorColor);
        underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, underlineColor);
        dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, dividerColor);
        indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, indicatorHeight);
        underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, underlineHeight);
        dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dividerPadding);
        tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, tabPadding);
        scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, scrollOffset);
        tabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, 0);
        shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, shouldExpand);
        textAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, textAllCaps);
        a.recycle();
    }

    private int dp(int value) {
        // The cast truncates rather than rounds. For example, at density 1.5, dp(3) is 4.5 and
        // becomes 4 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from then on.
     */
    public void setViewPager(ViewPager viewPager) {
        // Tabs are built from the adapter's count and titles, so a pager without an adapter is
        // rejected before any state changes.
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager = viewPager;
        // Each call adds a new listener. The listener reads the pager through the pager field,
        // which this call has just set.
        pager.addOnPageChangeListener(new PageListener());
        selectedPosition = pager.getCurrentItem();
        currentPosition = selectedPosition;
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        // Any old tabs are removed first so that the child index of each tab equals its page
        // position. scrollToChild and onDraw both rely on this.
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        for (int i = 0; i < tabCount; i++) {
            CharSequence title = pager.getAdapter().getPageTitle(i);
            // A page without a title gets an empty tab rather than a null text.
            addTab(i, title == null ? "" : title);
        }
        updateTabStyles();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the tab is made. The pager then reports the change
                // back through PageListener, which moves the indicator and recolours the tabs.
                pager.setCurrentItem(position);
            }
        });
        tabsContainer.addView(tab, position);
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // When expanding, each tab gets width 0 with weight 1, so all tabs share the container
            // width equally. Otherwise each tab is as wide as its text plus padding.
            tab.setLayoutParams(shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            // A zero resource id means no tab background attribute was given, so the tab keeps its
            // default background.
            if (tabBackgroundResId != 0) {
                tab.setBackgroundResource(tabBackgroundResId);
            }
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setAllCaps(textAllCaps);
            // Only the selected tab uses the indicator colour. All other tabs are dark grey.
            tab.setTextColor(i == selectedPosition ? indicatorColor : Color.DKGRAY);
        }
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        if (pager != null) {
            updateTabStyles();
        }
        requestLayout();
    }

    public void setAllCaps(boolean textAllCaps) {
        this.textAllCaps = textAllCaps;
        if (pager != null) {
            updateTabStyles();
        }
    }

    /**
     * @param shouldIndicator false hides the sliding indicator under the shown tab
     */
    public void setShouldIndicator(boolean shouldIndicator) {
        this.shouldIndicator = shouldIndicator;
        invalidate();
    }

    private void scrollToChild(int position, int offset) {
        if (tabCount == 0) {
            return;
        }
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        // The scroll offset is subtracted everywhere except at the very start, which keeps some of
        // the previous tab visible. For example, for tab 2 with a left edge of 400, offset 0 and a
        // scrollOffset of 78, the strip scrolls to 322. For tab 0 with offset 0, it scrolls to 0,
        // so the first tab stays flush left.
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        // The last scroll position is remembered so that the repeated onPageScrolled calls during
        // a swipe do not issue scrollTo for an unchanged position.
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        int height = getHeight();

        paint.setColor(underlineColor);
        // The underline spans the whole tab container rather than just the visible strip, so it
        // stays continuous while the strip scrolls.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        if (shouldIndicator) {
            View currentTab = tabsContainer.getChildAt(currentPosition);
            float lineLeft = currentTab.getLeft();
            float lineRight = currentTab.getRight();
            // While swiping, the indicator slides between the current and the next tab.
            if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
                View nextTab = tabsContainer.getChildAt(currentPosition + 1);
                // Linear interpolation between the two tabs' edges. Example: the current tab spans
                // 0–200, the next spans 200–350, and the offset is 0.5. The indicator then runs
                // from 100 to 275. On the last tab there is no next tab, so the indicator stays on
                // that tab.
                lineLeft += currentPositionOffset * (nextTab.getLeft() - lineLeft);
                lineRight += currentPositionOffset * (nextTab.getRight() - lineRight);
            }
            paint.setColor(indicatorColor);
            canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, paint);
        }

        paint.setColor(dividerColor);
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            // Dividers go only between tabs (tabCount − 1 of them) at each tab's right edge. They
            // are inset by dividerPadding from the top and the bottom.
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, paint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The position and offset are stored before invalidate() so that the next onDraw
            // places the indicator from them.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // The strip scrolls in proportion to the swipe. For example, half way past a
                // 200-pixel tab, the scroll uses an offset of 100 pixels.
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            }
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When the pager comes to rest, the strip snaps to the settled page with no
                // offset. This clears any fractional scroll left over from the swipe.
                scrollToChild(pager.getCurrentItem(), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            // The text colours depend on selectedPosition, so all tabs are restyled after it
            // changes.
            updateTabStyles();
        }
    }
}

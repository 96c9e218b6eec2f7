/*
 * Builds a horizontally scrolling row of tab labels for a ViewPager and keeps it in step with the
 * pager. setViewPager installs an internal page listener on the pager, makes one tab per adapter
 * page and reads the current item into selectedPosition. That field is the state that drawing and
 * scrolling share: dispatchDraw underlines the tab at it, and layout and page selection scroll to
 * it. A tap on a tab only sets the pager's item, and the pager's selection event then moves the
 * underline.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs above a ViewPager: one TextView per page, titled by the adapter's
 * getPageTitle. Tapping a tab selects its page; the selected tab is underlined in the selected
 * indicator color and scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final LinearLayout tabStrip;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private final int tabPadding;
	/**
	 * Colors are picked by tab position, cycling through the array.
	 */
	private int[] indicatorColors = new int[] { 0xFF33B5E5 };
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private int selectedPosition;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		float density = getResources().getDisplayMetrics().density;
		indicatorHeight = (int) (3 * density);
		tabPadding = (int) (16 * density);
		tabStrip = new LinearLayout(context);
		tabStrip.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSelectedIndicatorColors(int... colors) {
		indicatorColors = colors;
		invalidate();
	}

	/**
	 * The listener gets the pager's page change events after the strip has followed them.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		tabStrip.removeAllViews();
		if (viewPager == null) {
			return;
		}
		// Takes the pager's single page listener slot; the caller's listener is reached only
		// through setOnPageChangeListener.
		viewPager.setOnPageChangeListener(new InternalPageChangeListener());
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setAllCaps(true);
			tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
			tab.setText(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingTabLayout.this.viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// Tabs keep no selection state of their own; the underline follows this value at the next
		// draw.
		selectedPosition = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Tab positions are known only after layout, so the scroll to the selected tab is applied
		// again here.
		scrollToTab(selectedPosition);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View tab = tabStrip.getChildAt(selectedPosition);
		if (tab != null) {
			// With three colors, tab 4 is drawn in colors[1], since 4 % 3 = 1.
			indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
			// The bar spans the tab's own width and sits on the bottom edge, indicatorHeight
			// pixels tall.
			canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
		}
	}

	private void scrollToTab(int position) {
		View tab = tabStrip.getChildAt(position);
		if (tab != null) {
			// Keeps the selected tab near the left edge, one tab padding in.
			scrollTo(Math.max(0, tab.getLeft() - tabPadding), 0);
		}
	}

	private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// The strip is updated before the caller's listener runs, so that listener already
			// sees the new tab in place.
			selectedPosition = position;
			scrollToTab(position);
			invalidate();
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}
	}
}

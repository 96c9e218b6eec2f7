package com.dranovio.attendee.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position and every over-scroll attempt, with the delta the
 * user asked for and whether it was clamped at an edge.
 */
public class ParallaxScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ParallaxScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	public interface OnOverScrolledListener {
		void onOverScrolled(ScrollView scrollView, int deltaX, int deltaY, boolean clampedX, boolean clampedY);
	}

	private ScrollViewListener scrollViewListener;
	private OnOverScrolledListener onOverScrolledListener;

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void setOnOverScrolledListener(OnOverScrolledListener onOverScrolledListener) {
		this.onOverScrolledListener = onOverScrolledListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	/**
	 * The deltas come from here rather than onOverScrolled, which only gets the new position.
	 * A delta is clamped when it would take the scroll past the edge plus the allowed over-scroll.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		boolean result = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
		if (onOverScrolledListener != null) {
			int newScrollX = scrollX + deltaX;
			int newScrollY = scrollY + deltaY;
			boolean clampedX = newScrollX < -maxOverScrollX || newScrollX > scrollRangeX + maxOverScrollX;
			boolean clampedY = newScrollY < -maxOverScrollY || newScrollY > scrollRangeY + maxOverScrollY;
			onOverScrolledListener.onOverScrolled(this, deltaX, deltaY, clampedX, clampedY);
		}
		return result;
	}
}

package com.dranovio.attendee.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip of pages, one view wide each, that moves a whole page at a time. Pages are
 * collected with addChildView and put into the strip by makeViewsToScroll.
 */
public class SlideShowScrollView extends HorizontalScrollView {

	private final List<View> childViews = new ArrayList<View>();
	private final LinearLayout strip;
	private ImageView.ScaleType[] collapsedScaleTypes;
	private int currentPosition;

	public SlideShowScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		strip = new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
	}

	public void addChildView(View view) {
		childViews.add(view);
	}

	public void makeViewsToScroll() {
		removeAllViews();
		strip.removeAllViews();
		for (View view : childViews) {
			strip.addView(view);
		}
		addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		currentPosition = 0;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void moveToNextView() {
		moveToPosition(currentPosition + 1);
	}

	public void moveToPrevView() {
		moveToPosition(currentPosition - 1);
	}

	/**
	 * A position past either end moves to the first or last page.
	 */
	public void moveToPosition(int position) {
		if (childViews.isEmpty()) {
			return;
		}
		currentPosition = Math.max(0, Math.min(position, childViews.size() - 1));
		smoothScrollTo(childViews.get(currentPosition).getLeft(), 0);
	}

	/**
	 * Shows the images at their own size, so the enlarged page can be panned; collapseChilViews
	 * puts back the scaling they had. Calls while already expanded change nothing.
	 */
	public void expandChilViews() {
		if (collapsedScaleTypes != null) {
			return;
		}
		collapsedScaleTypes = new ImageView.ScaleType[childViews.size()];
		for (int i = 0; i < childViews.size(); i++) {
			if (childViews.get(i) instanceof ImageView) {
				ImageView imageView = (ImageView) childViews.get(i);
				collapsedScaleTypes[i] = imageView.getScaleType();
				imageView.setScaleType(ImageView.ScaleType.CENTER);
			}
		}
	}

	public void collapseChilViews() {
		if (collapsedScaleTypes == null) {
			return;
		}
		for (int i = 0; i < childViews.size(); i++) {
			View view = childViews.get(i);
			view.scrollTo(0, 0);
			if (collapsedScaleTypes[i] != null) {
				((ImageView) view).setScaleType(collapsedScaleTypes[i]);
			}
		}
		collapsedScaleTypes = null;
	}

	/**
	 * After a drag the strip settles on the nearest page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
			moveToPosition((getScrollX() + getWidth() / 2) / getWidth());
		}
		return handled;
	}
}

// Stand-in for eu.erikw.PullToRefreshListView (the pull-to-refresh list widget), which no
// registry serves. A ListView with one header row, "Pull to refresh": pulling down past the top of
// the list, or tapping the header, calls OnRefreshListener.onRefresh() until onRefreshComplete().
// Item clicks reach the app's listener with positions counted without the header.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The header is one text row showing only "Pull to refresh" or "Loading..." plus the last-updated
 * line; the library's header also shows an arrow and a "Release to refresh" state while the list
 * is pulled.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float PULL_DISTANCE_DP = 60;

	private final TextView header;
	private OnRefreshListener onRefreshListener;
	private OnItemClickListener onItemClickListener;
	private boolean refreshing;
	private boolean showLastUpdatedText;
	private SimpleDateFormat lastUpdatedDateFormat;
	private Date lastUpdated;
	private float downY = -1;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		header.setPadding(padding, padding, padding, padding);
		header.setGravity(Gravity.CENTER);
		addHeaderView(header, null, true);
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < getHeaderViewsCount()) {
					refresh();
				} else if (onItemClickListener != null) {
					onItemClickListener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
				}
			}
		});
		updateHeader();
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setShowLastUpdatedText(boolean show) {
		showLastUpdatedText = show;
		updateHeader();
	}

	public void setLastUpdatedDateFormat(SimpleDateFormat format) {
		lastUpdatedDateFormat = format;
		updateHeader();
	}

	public void onRefreshComplete() {
		refreshing = false;
		lastUpdated = new Date();
		updateHeader();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && ev.getY() - downY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
				refresh();
			}
			downY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void refresh() {
		if (!refreshing) {
			refreshing = true;
			updateHeader();
			if (onRefreshListener != null) {
				onRefreshListener.onRefresh();
			}
		}
	}

	private void updateHeader() {
		String text = refreshing ? "Loading..." : "Pull to refresh";
		if (showLastUpdatedText && lastUpdated != null) {
			text += "\nLast updated: " + lastUpdatedDateFormat.format(lastUpdated);
		}
		header.setText(text);
	}
}

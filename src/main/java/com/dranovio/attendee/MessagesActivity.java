/*
 * Shows the stored broadcast messages in a pull-to-refresh list, with a rotating sponsor banner, a
 * type-to-filter search and a tap that opens one message. Two lists are kept in step: allMessages
 * is the full sorted snapshot, and messages is the list the adapter draws, which the filter
 * rewrites in place. onCreate loads both lists and builds the adapter. onResume reloads them and
 * re-applies any stored filter. onPause clears the filter, stops the banner timer and saves the
 * scroll position that the next onResume restores. Fresh data arrives by three routes (a
 * broadcast, a data update callback and a web action callback), and all three reload both lists
 * and show the list again.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.BroadcastMessage;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.AsyncTask;
import com.dranovio.attendee.webservices.BroadcastMessageListWebAction;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.NativeWebAction;
import com.dranovio.webservices.WebAction;
import com.dranovio.webservices.WebActionDelegate;

import eu.erikw.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.widget.ProgressBar;

/**
 * Acts as its own list item-click listener and as the web action delegate that a pull-to-refresh
 * load reports back to.
 */
public class MessagesActivity extends CSAMenuActivity implements
        AdapterView.OnItemClickListener, WebActionDelegate{

    /**
     * The list the adapter displays. It is handed to the ArrayAdapter as its backing list, so
     * clearing and refilling it here changes the rows without building a new adapter. While a
     * filter is active it holds only the matching messages.
     */
    private List<BroadcastMessage> messages = null;
    /**
     * Unfiltered copy of the same messages. Every filter pass starts from it, and its index of a
     * message is what is sent to the message view.
     */
    private List<BroadcastMessage> allMessages = null;
    /**
     * Last constraint the filter published. publishResults sets it, and each reload re-applies it
     * so the visible list stays filtered.
     */
    private CharSequence filterConstraint = null;
    private FadeInNetworkImageView adImageView = null;
    /**
     * Posted to the banner view's UI thread on each timer tick. onPause sets it to null.
     */
    private Runnable bannerRunnable = null;
    /**
     * Static so the static forceKeyboardClosed can reach it and messageList; both are set again on
     * every onCreate.
     */
    private static InputMethodManager imm;
    private static ListView messageList;
    private ProgressBar progressBar;

    /**
     * Intent extra key for the message's position in allMessages.
     */
    private static final String MESSAGE_NUMBER = "messageNumber";
    private static final String ORDER_FIELD = "dateTime";
    private PullToRefreshListView pullToRefreshListView;
    private GetDataTask getDataTask;

    /**
     * Messages are always loaded sorted on ORDER_FIELD with ascending set to false.
     */
    private static final Boolean ORDER_ASCENDING = false;
    /**
     * Drives banner rotation. It is created only when more than one sponsor exists and is
     * cancelled in onPause.
     */
    private Timer timer;
    /**
     * Scroll state saved in onPause: index is the first visible position and top is the pixel
     * offset of that row. Both are fed back to setSelectionFromTop in onResume.
     */
    private int top = 0;
    private int index = 0;

    /*
     * This is called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // A title passed in the launching intent takes precedence over the dashboard's configured
        // name.
        if(getIntent().getStringExtra("HOME_TITLE") != null){
        	getSupportActionBar().setTitle(getIntent().getStringExtra("HOME_TITLE"));
		}
		else{
			getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getMessagesCustomName());
		}
        getSupportActionBar().setLogo(R.drawable.icon);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // messages comes from the store, and allMessages is a separate copy of it, so filtering
        // messages never shrinks allMessages.
        messages = ManagedObjectContext.getInstance().getAllBroadcastMessagesThatMatchPredicate(null, ORDER_FIELD, ORDER_ASCENDING);
        allMessages = new ArrayList<BroadcastMessage>(messages);
        pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.messages_list_view);
        pullToRefreshListView.setShowLastUpdatedText(true);
        // The pull header shows the last update time as month/day/year with a 24-hour clock.
        pullToRefreshListView.setLastUpdatedDateFormat(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"));
        // The pull-to-refresh view is also used as a plain ListView. It wraps the adapter with a
        // header, which is why other methods unwrap a HeaderViewListAdapter to reach
        // MessageListAdapter.
        messageList = pullToRefreshListView;
        // The adapter is built only after messages is loaded, because it keeps that list as its
        // backing store.
        messageList.setAdapter(new MessageListAdapter(this));
        messageList.setScrollbarFadingEnabled(true);
        messageList.setOnItemClickListener(this);
        adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_imageview);
        progressBar = (ProgressBar) findViewById(R.id.progress_messages);
        // Each pull starts a new GetDataTask. On Honeycomb and later it runs on the thread pool
        // executor rather than the default executor.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @SuppressLint("NewApi")
            public void onRefresh() {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                	getDataTask = (GetDataTask) new GetDataTask();
                	getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                	getDataTask = (GetDataTask) new GetDataTask();
                	getDataTask.execute();
                }
            }
        });
    }

	/**
	 * The home menu item and the action bar up button both return to the dashboard with CLEAR_TOP
	 * and finish this screen. The scanner is started for a result and is given the menu item's
	 * title. The method returns true for every id, including ids it does not handle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings_menu_item:
			Intent theIntent = new Intent(this, SettingsActivity.class);
			this.startActivity(theIntent);
			break;
		case R.id.home_menu_item:
			theIntent = new Intent(this, DashboardActivity.class);
			theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(theIntent);
			finish();
			break;
		case R.id.scan_exhibitors_menu_item:
			theIntent = new Intent(this, CaptureActivity.class);
			theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			theIntent.putExtra("HOME_TITLE", item.getTitle());
			this.startActivityForResult(theIntent, 0);
			break;
		case android.R.id.home:
			theIntent = new Intent(this, DashboardActivity.class);
			theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(theIntent);
			finish();
			break;
		}
		return true;
	}

    /**
     * Only makes items visible. Settings needs an authenticated user; scanning also needs a camera
     * and the my-exhibitor feature. The home item is made visible on every call.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);

    	if(AttendeeApp.isUserAuthenticated()){
    		menu.findItem(R.id.settings_menu_item).setVisible(true);
    	 }

    	 menu.findItem(R.id.home_menu_item).setVisible(true);

    	 if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
	   				&& AttendeeApp.isMyExhibitorEnabled()
	   				&& AttendeeApp.isUserAuthenticated()){
    		 menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
		 }
    	 return true;
    }

    @Override
    public void onResume() {
        updateSponsor();
        // Registers for the update broadcast while the screen is visible; onPause removes the
        // receiver.
        AttendeeApp.addObserver(broadcastReceiver, new IntentFilter(
                "com.dranovio.attendee.MESSAGES_UPDATED"));
        // Both lists are refilled in place rather than replaced, because the adapter holds the
        // messages reference.
        messages.clear();
        messages.addAll(ManagedObjectContext.getInstance().getAllBroadcastMessagesThatMatchPredicate(null, ORDER_FIELD, ORDER_ASCENDING));
        allMessages.clear();
        allMessages.addAll(messages);

        // Enables the list's text filter so that typed keys feed the adapter's filter.
        messageList.setTextFilterEnabled(true);
        ((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();

        // Re-applies a stored non-empty filter. Filtering runs asynchronously, and its
        // publishResults rewrites messages afterwards.
        if (null != filterConstraint && !filterConstraint.equals("")) {
            ((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).getFilter().filter(filterConstraint);
        }
        // The spinner stays up only while a first load is still pending: the device is connected,
        // the user is authenticated, nothing is stored yet and the message list action has not
        // run. Otherwise the list and the empty label are shown, and the scroll position saved in
        // onPause is restored.
        if(AttendeeApp.isConnected() && messages.size() == 0 && AttendeeApp.isUserAuthenticated() && messagesAreUpdating()) {
        	setProgressBarVisibility(true);
        } else {
            displayMessagesNotAvailableLabel(messages.size());
        	pullToRefreshListView.setVisibility(View.VISIBLE);
        	messageList.setVisibility(View.VISIBLE);
            messageList.setSelectionFromTop(index, top);
        	progressBar.setVisibility(View.GONE);
    		setProgressBarVisibility(false);
        }

        ((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        super.onResume();
    }

    /**
     * True while the user is authenticated and BroadcastMessageListWebAction reports that it has
     * not executed.
     */
    private boolean messagesAreUpdating() {
        return  (AttendeeApp.isUserAuthenticated() &&
                !BroadcastMessageListWebAction.hasExecuted()
                );
    }

    /**
     * Picks a sponsor at once. With more than one sponsor, a timer fires immediately and then
     * every banner_rotation_duration milliseconds, and each tick posts bannerRunnable so the next
     * sponsor is shown on the UI thread. With exactly one sponsor the banner is shown once, and
     * with none it is hidden.
     */
    private void updateSponsor() {
        displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
        if(displayedSponsor != null){
            bannerRunnable = new Runnable() {
                public void run() {
                    displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
                    displayBanner();
                }
            };
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    adImageView.post(bannerRunnable);
                }
            };
            if(SponsorsManager.getInstance().getSponsorCount() > 1){
                // A timer is created only if none exists; onPause cancels it and sets it back to
                // null.
                if(timer == null) {
                    timer = new Timer(); // At this line a new Thread will be created
                    timer.schedule(task, 0, getResources().getInteger(R.integer.banner_rotation_duration));
                }
            } else {
                displayBanner();
            }
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the sponsor's server image through the app image loader, with the sponsor's banner
     * image set as the error image.
     */
    private void displayBanner() {
        if (displayedSponsor != null) {
            adImageView.setVisibility(View.VISIBLE);
            adImageView.setImageUrl(displayedSponsor.getServerLocation(), AttendeeApp.getImageLoader());
            adImageView.setErrorImage(displayedSponsor.getBannerImage());
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the no-messages label exactly when total is zero and hides it otherwise.
     */
    private void displayMessagesNotAvailableLabel(int total) {
        TextView noMessagesLabel = (TextView)findViewById(R.id.no_messages_label);
        if(total == 0){
            noMessagesLabel.setVisibility(View.VISIBLE);
        }
        else{
            noMessagesLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Focuses the list and forces the soft keyboard open so that typed text reaches the list's
     * text filter. The default search handling is not called, and the method returns true.
     */
    @Override
    public boolean onSearchRequested() {
        messageList.setFocusable(true);
        messageList.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        return true;
    }

    /**
     * Row view holder stored in the row's tag. Each getter looks up its TextView on first use and
     * caches it, so recycled rows skip findViewById. clear blanks whichever texts are already
     * cached.
     */
    static class MessageRowViewWrapper {
        TextView messageDateTextView = null;
        TextView messageSubjectTextView = null;
        TextView messagePreviewTextView = null;

        View base;
        ImageView unreadIcon = null;

        MessageRowViewWrapper(View base) {
            this.base = base;
        }

        void clear() {
            if (messageDateTextView != null) {
                messageDateTextView.setText("");
            }
            if (messageSubjectTextView != null) {
                messageSubjectTextView.setText("");
            }
            if (messagePreviewTextView != null) {
                messagePreviewTextView.setText("");
            }
            unreadIcon = null;
        }

        TextView getMessageDateLabel() {
            if (messageDateTextView == null) { // cache the View
                messageDateTextView = (TextView) base
                        .findViewById(R.id.messageDate_TextView);
            }
            return (messageDateTextView);
        }

        TextView getMessageSubjectLabel() {
            if (messageSubjectTextView == null) { // cache the View
                messageSubjectTextView = (TextView) base
                        .findViewById(R.id.messageSubject_TextView);
            }
            return (messageSubjectTextView);
        }

        TextView getMessagePreviewLabel() {
            if (messagePreviewTextView == null) { // cache the View
                messagePreviewTextView = (TextView) base
                        .findViewById(R.id.messagePreview_TextView);
            }
            return (messagePreviewTextView);
        }

    }

    /**
     * Draws rows from the activity's messages list and supplies the prefix filter. It holds the
     * activity through a WeakReference and reads the activity's lists directly, so messages must
     * exist before the adapter is constructed.
     */
    static class MessageListAdapter extends ArrayAdapter<BroadcastMessage>
            implements Filterable {

        private ArrayFilter mFilter;
        private WeakReference<MessagesActivity> mViewRoot;

        MessageListAdapter(MessagesActivity viewRoot) {
            super(viewRoot, R.layout.messages_row_layout, viewRoot.messages);
            mViewRoot = new WeakReference<MessagesActivity>(viewRoot);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final int tempPosition = position;

            View row = convertView;
            MessageRowViewWrapper wrapper = null;

            // Positions past the end of messages get a bare View, so messages.get(position) below
            // is never called out of range.
            if (position >= mViewRoot.get().messages.size()) { // new
                // view
                // needs to
                // be
                // returned
                row = new View(mViewRoot.get());
                return (row);
            }

            // Inflates a new row when there is no view to recycle or the recycled view carries no
            // holder, such as the bare View returned above; otherwise the existing holder is
            // reused.
            if (row == null || row.getTag() == null) {
                LayoutInflater inflater = mViewRoot.get().getLayoutInflater();
                row = inflater.inflate(R.layout.messages_row_layout,
                        parent, false);
                wrapper = new MessageRowViewWrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (MessageRowViewWrapper) row.getTag();
            }

            BroadcastMessage theMessage = mViewRoot.get().messages.get(position);

            // If there is no message for this position, return an empty row
            if (theMessage == null) {
                wrapper = new MessageRowViewWrapper(row);
                wrapper.clear();
                return (row);
            }

            // The date label is the medium date and the time joined by a single space.
            Date messageDate = theMessage.getDateTime();
            StringBuilder dateTimeString = new StringBuilder(AttendeeApp.formatMediumDate(messageDate));

            dateTimeString.append(" ");
            dateTimeString.append(AttendeeApp.formatTime(messageDate));
            wrapper.getMessageDateLabel().setText(dateTimeString.toString());

            // The body HTML is rendered to plain text and cut to its first 100 characters. A
            // 250-character body shows characters 0 to 99; a 40-character body shows in full.
            String cleanedTextFromHTMLTags = Html.fromHtml(theMessage.getBody()).toString();

            String previewText;
            if(cleanedTextFromHTMLTags.length() >100){
                previewText = cleanedTextFromHTMLTags.substring(0,100);
            } else {
                previewText = cleanedTextFromHTMLTags;
            }

            wrapper.getMessagePreviewLabel().setText(previewText );

            // Read rows get a gray background and gray subject text. Unread rows get a white
            // background and black subject text, also when a read row is recycled.
            if(theMessage.getRead()){
            	row.setBackgroundColor(mViewRoot.get().getResources().getColor(R.color.message_read_gray));
            	wrapper.getMessageSubjectLabel().setTextColor(mViewRoot.get().getResources().getColor(R.color.message_text_gray));
            } else {
            	row.setBackgroundColor(mViewRoot.get().getResources().getColor(R.color.white));
            	wrapper.getMessageSubjectLabel().setTextColor(mViewRoot.get().getResources().getColor(android.R.color.black));
            }
            wrapper.getMessageSubjectLabel().setText(theMessage.getSubject());

            // A new listener is set on each bind so that it captures this row's position. The
            // position is translated through allMessages, so with a filter active the extra is the
            // message's place in the full list. For example, if messages shows only the third
            // stored message, row 0 sends 2.
            row.setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
                //Hide the keyboard when navigating away from the Activity
                //via a row click.
                forceKeyboardClosed();
                Intent intent = new Intent(mViewRoot.get(),
                        MessageViewActivity.class);
                int newPosition = mViewRoot.get().allMessages.indexOf(mViewRoot.get().messages.get(tempPosition));
                intent.putExtra(MESSAGE_NUMBER, newPosition);
                intent.putExtra("uid",mViewRoot.get().messages.get(tempPosition).getUID());
                mViewRoot.get().startActivity(intent);
                }
             });
            return (row);
        } // end of getView()

        /**
         * Obtain the filter used to filter for messages starting with
         * constraint
         *
         * @return An instance of ArrayFilter
         */
        @Override
        public Filter getFilter() {
            // The filter is created once per adapter and reused on later calls.
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            return mFilter;
        }

        /**
         * Matches messages against a typed prefix in performFiltering, then swaps the matches into
         * messages in publishResults.
         */
        private class ArrayFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // The unfiltered snapshot is taken on every filter call from allMessages, which is
                // reloaded together with messages. Every filter, including the empty one, works
                // from this snapshot rather than from messages.
                ArrayList<BroadcastMessage> originalValues = new ArrayList<BroadcastMessage>(mViewRoot.get().allMessages);

                // A null or empty prefix returns the whole snapshot, which is how filter("") in
                // onPause restores the full list.
                if (prefix == null || prefix.length() == 0) {
                    results.values = originalValues;
                    results.count = originalValues.size();
                } else {
                    // Matching is case-insensitive. A message is kept when its lowercased toString
                    // text starts with the prefix, or when any space-separated word in it does.
                    // For prefix "Sch" and text "Room change: schedule", the whole text fails but
                    // the word "schedule" matches.
                    String prefixString = prefix.toString().toLowerCase();

                    ArrayList<BroadcastMessage> values = originalValues;
                    int count = values.size();

                    // Sized to count, which covers the case where every message matches.
                    ArrayList<BroadcastMessage> newValues = new ArrayList<BroadcastMessage>(count);


                    String valueText;
                    for (int i = 0; i < count; i++) {
                        BroadcastMessage value = values.get(i);
                        valueText = value.toString().toLowerCase();


                        // First check to see if it starts with the constraint
                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else { // Not found, check to see if any word starts
                            // with constraint
                            // Break up words
                            final String[] words = valueText.split(" ");
                            final int wordCount = words.length;

                            // Check to see if any word starts with the
                            // constraint
                            for (int k = 0; k < wordCount; k++) {
                                if (words[k].startsWith(prefixString)) {
                                    newValues.add(value);
                                    break; // Done with all words
                                }
                            }
                        }
                    } // end for
                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            } // end performFiltering

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {

                // Stores the constraint so that reloads can re-apply it. The empty constraint sent
                // from onPause is stored too, and onResume skips re-applying it.
                mViewRoot.get().filterConstraint = constraint;
            	// Rewrites the adapter's own backing list in place. The cast requires messages to
            	// be an ArrayList.
            	ArrayList<BroadcastMessage> list = (ArrayList<BroadcastMessage>) mViewRoot.get().messages;
            	list.clear();
            	list.addAll((ArrayList<BroadcastMessage>) results.values);

                // An empty result invalidates the list instead of only notifying a change.
                if (results.count > 0) {
                	notifyDataSetChanged();
                } else {
                	notifyDataSetInvalidated();
                }
            } // end publishResults
        } // end ArrayFilter
    }

    /**
     * Uses the static imm and messageList from the latest onCreate, and does nothing if imm is
     * null.
     */
    private static void forceKeyboardClosed() {
        if(imm != null){
            imm.hideSoftInputFromWindow(messageList.getWindowToken(), 0);
        }
    }

    /**
     * Rows carry their own click listener from getView, so this list callback has no work to do.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Stops banner rotation, detaches from updates, then requests an empty filter so that messages
     * returns to the full list. It also records the scroll position for the next onResume.
     */
    @Override
    protected void onPause() {
        bannerRunnable = null;
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        DataUpdater.getInstance().setDelegate(null);
        AttendeeApp.removeObserver(broadcastReceiver);
        messageList.setTextFilterEnabled(true);
        ((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).getFilter().filter("");
        // The filter publishes later, so index and top describe the rows on screen at this moment.
        index = messageList.getFirstVisiblePosition();
        View v = messageList.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    /**
     * Handles the MESSAGES_UPDATED broadcast registered in onResume. For any load state other than
     * failed, both lists are reloaded and the stored filter is re-applied. On failure the old rows
     * stay, but in either case the spinner is hidden and the list is shown.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dranovio.attendee.MESSAGES_UPDATED")) {
                if(DataUpdater.getInstance().getWebActionState("broadcastMsgFromShow.jsp") != NativeWebAction.STATE_FAILED){
                    messages.clear();
                    messages.addAll(ManagedObjectContext.getInstance().getAllBroadcastMessagesThatMatchPredicate(null, ORDER_FIELD, ORDER_ASCENDING));

                    allMessages.clear();
                    allMessages.addAll(messages);

                    if(filterConstraint != null && filterConstraint != "") {
                        ((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).getFilter().filter(filterConstraint);
                    }
                }
                displayMessagesNotAvailableLabel(messages.size());
                ((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                pullToRefreshListView.setVisibility(View.VISIBLE);
                messageList.setVisibility(View.VISIBLE);
                pullToRefreshListView.invalidate();
            	setProgressBarVisibility(false);
            }
        }
    };

	/**
	 * Same refresh as the receiver, limited to the broadcastMsgFromShow.jsp key. GetDataTask calls
	 * this with that key from onProgressUpdate.
	 */
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
        if(notificationKey.equals("broadcastMsgFromShow.jsp")){
            if(DataUpdater.getInstance().getWebActionState("broadcastMsgFromShow.jsp") != NativeWebAction.STATE_FAILED){
                messages.clear();
                messages.addAll(ManagedObjectContext.getInstance().getAllBroadcastMessagesThatMatchPredicate(null, ORDER_FIELD, ORDER_ASCENDING));

                allMessages.clear();
                allMessages.addAll(messages);

                if(filterConstraint != null && filterConstraint != "") {
                    ((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).getFilter().filter(filterConstraint);
                }
            }
            displayMessagesNotAvailableLabel(messages.size());
            ((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            pullToRefreshListView.setVisibility(View.VISIBLE);
            messageList.setVisibility(View.VISIBLE);
        	pullToRefreshListView.invalidate();
        	setProgressBarVisibility(false);
        }
	}

	/**
	 * Web action callback performing the same refresh. It ignores which action finished and checks
	 * the stored state of broadcastMsgFromShow.jsp instead.
	 */
	@Override
	public void actionCompleted(WebAction action) {
        if(DataUpdater.getInstance().getWebActionState("broadcastMsgFromShow.jsp") != NativeWebAction.STATE_FAILED){
	    	messages.clear();
	    	messages.addAll(ManagedObjectContext.getInstance().getAllBroadcastMessagesThatMatchPredicate(null, ORDER_FIELD, ORDER_ASCENDING));

	    	allMessages.clear();
	    	allMessages.addAll(messages);

	    	if(filterConstraint != null && filterConstraint != "") {
	    		((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).getFilter().filter(filterConstraint);
	    	}
	    }

		displayMessagesNotAvailableLabel(messages.size());
        ((ArrayAdapter<?>) ((HeaderViewListAdapter)messageList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);
        messageList.setVisibility(View.VISIBLE);
		pullToRefreshListView.invalidate();
		setProgressBarVisibility(false);
	}

	/**
	 * Reports the message list screen view before the activity starts.
	 */
	@Override
	protected void onStart() {
		AnalyticUtil.sendScreenView(getEasyTracker(), this.getString(R.string.message_list_track_screen));
		super.onStart();
	}

	/**
	 * When the activity is finishing, the refresh task started by a pull is cancelled.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if(isFinishing()){
	    	getDataTask.cancel(true);
	    }
	}

    /**
     * Refresh job behind pull-to-refresh. doInBackground runs the message list web action with
     * this activity as its delegate, then publishes the update key. onProgressUpdate passes that
     * key to dataUpdateDidFinish, and onPostExecute closes the pull header. doInBackground always
     * returns true.
     */
    private class GetDataTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
        	BroadcastMessageListWebAction msgAction = new BroadcastMessageListWebAction();
        	msgAction.setDelegate(MessagesActivity.this);
        	msgAction.executeInSameThread();
        	publishProgress("broadcastMsgFromShow.jsp");
        	return true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        	String key = progress[0];
            dataUpdateDidFinish(key);
         }

        @Override
        protected void onPostExecute(Boolean result) {
        	// Runs after doInBackground returns, so the pull header closes whether or not the load
        	// failed.
        	pullToRefreshListView.onRefreshComplete();
        	super.onPostExecute(result);
        }
    }

}

/*
 * Lists the values of one session filter criterion with a check box per row and reports each tick
 * or untick to the hosting activity. newInstance stores the criterion's uid in the arguments and
 * onCreate looks the criterion up again. onCreateView queries the values sorted by name into a
 * cursor; onStop closes that cursor, onStart queries a new one when the old one is closed, and
 * onDestroyView closes it. itemChecked keeps one flag per row position so recycled row views show
 * the right check state, and it is saved and restored with the instance state.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import org.holoeverywhere.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.SessionsFilterCriteria;
import com.dranovio.attendee.models.SessionsFilterCriteria_SessionsFilterCriteriaValue;
import com.dranovio.attendee.ui.AttendeeListCursorAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

public class SessionsFilterFragment extends Fragment implements
		AttendeeListCursorAdapter.AttendeeListCursorAdapterActivity {
	/**
	 * Columns read from the value cursor: _id becomes criteriavalue_id in the click lookup, and
	 * name becomes the row text.
	 */
	private static final String[] FILTER_CRITERIA_VALUES_COLUMNS = new String[] {
			"_id", "name" };

	private AttendeeListCursorAdapter criteriaValuesListAdapter;
	private OnFiltersSelectedListener mCallback;
	SessionsFilterCriteria selectedCriteria;
	String selectedCriteriaName;
	ListView criteriaList;
	/**
	 * One flag per cursor row, indexed by list position and sized in onCreateView from the cursor
	 * count.
	 */
	private boolean[] itemChecked;

	public ArrayList<String> selectedIds = new ArrayList<String>();
	public ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	public ArrayList<String> selectedFilterCriteriaValueIds = new ArrayList<String>();
	public Map<String, ArrayList<String>> selectedFitlerCritMap = new HashMap<String, ArrayList<String>>();

	public interface OnFiltersSelectedListener {

		public void onCriteriaFiltersSelected(String criteriaValueID);

		public void onCriteriaFiltersDeselected(String criteriaValueID);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBooleanArray("itemChecked", itemChecked);
	}

	/**
	 * Create a new instance for the given filter criteria.
	 */
	public static SessionsFilterFragment newInstance(SessionsFilterCriteria selectedCriteria) {
		// The criterion's uid goes in the arguments, and onCreate finds the criterion from it, also
		// when the system recreates this fragment.
		SessionsFilterFragment f = new SessionsFilterFragment();
		Bundle args = new Bundle();
		args.putString("criteria_uid", selectedCriteria.getUID());
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedCriteria = ManagedObjectContext.getInstance().findSessionsFilterCriteriaByUID(
				getArguments().getString("criteria_uid"));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must implement OnFiltersSelectedListener; any other activity makes attaching
		// throw a ClassCastException that carries the activity's description.
		try {
			mCallback = (OnFiltersSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only replaces a cursor that onStop closed; right after onCreateView the cursor is still
		// open and is kept.
		if (criteriaValuesListAdapter != null && criteriaValuesListAdapter.getCursor() != null
				&& criteriaValuesListAdapter.getCursor().isClosed()) {
			criteriaValuesListAdapter.changeCursor(getNewCursor());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Closes the cursor when the list view goes away; a later onCreateView queries a new one.
		if (criteriaValuesListAdapter != null && criteriaValuesListAdapter.getCursor() != null) {
			criteriaValuesListAdapter.getCursor().close();
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.criteriaList = new ListView(getActivity());

		this.criteriaList.setTextFilterEnabled(true);

		// The flags argument passed here is ignored; SessionsFilterCursorAdapter always passes 0
		// to its superclass.
		this.criteriaValuesListAdapter = new SessionsFilterCursorAdapter(
				getActivity(), R.layout.sessions_filter_list_item,
				getNewCursor(), new String[] { "name" },
				new int[] { R.id.filter_name_text_view }, 0,
				"name");

		this.criteriaList.setAdapter(criteriaValuesListAdapter);

		// Top level layout -- fill the parent and align children vertically at
		// the
		// top
		final LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		layout.setGravity(Gravity.TOP);

		// Add the list to the layout
		layout.addView(this.criteriaList);

		// Restored flags shorter than the current cursor are padded with false: a saved length of
		// 3 with 5 rows gives 5 flags, the last two unchecked. Longer arrays are kept as they are.
		if (savedInstanceState != null) {
			this.itemChecked = savedInstanceState.getBooleanArray("itemChecked");
			final int count = criteriaValuesListAdapter.getCursor().getCount();
			if (this.itemChecked != null && this.itemChecked.length < count) {
				this.itemChecked = Arrays.copyOf(this.itemChecked, count);
			}
		} else {
			// First creation: every row starts unchecked.
			this.itemChecked = new boolean[criteriaValuesListAdapter.getCursor().getCount()];

		}

		return layout;
	}

	public Cursor getNewCursor() {
		return getNewCriteriaCursor();
	}

	@Override
	public void onStop() {
		// The cursor is closed when stopped. onStart or onCreateView queries a fresh one.
		if (criteriaValuesListAdapter.getCursor() != null) {
			final Cursor cursor = criteriaValuesListAdapter.getCursor();
			cursor.close();
		}
		super.onStop();
	}

	private Cursor getNewCriteriaCursor() {

		// Values related to the selected criterion through the join table, with only _id and name,
		// sorted by name ascending.
		final Cursor cursor = ManagedObjectContext
				.getInstance()
				.queryRelatedEntities(
						SessionsFilterCriteria_SessionsFilterCriteriaValue.class,
						this.selectedCriteria, FILTER_CRITERIA_VALUES_COLUMNS,
						null, "name", true);

		return cursor;

	}

	/*
	 * filtering by constraint is not supported
	 */
	@Override
	public void setFilterConstraint(CharSequence constraintText) {

	}

	private class SessionsFilterCursorAdapter extends AttendeeListCursorAdapter {

		public SessionsFilterCursorAdapter(Context context, int layout,
				Cursor c, String[] from, int[] to, int flags,
				String indexColumnName) {
			// Runs before onCreateView assigns itemChecked, so it clears the flags left from an
			// earlier view of this fragment; the array is then restored or replaced there.
			super(context, layout, c, from, to, 0, indexColumnName, false);
			if (itemChecked != null) {
				for (int i = 0; i < itemChecked.length; i++) {
					itemChecked[i] = false;
				}
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int tempPos = position;

			View v = super.getView(position, convertView, parent);

			Cursor cursor = this.getCursor();

			CheckBox checkBox = ((CheckBox) v.findViewById(R.id.filter_checkbox));
			// Row views are recycled, so the box is cleared before the flag for this position is
			// applied.
			checkBox.setChecked(false);

			if (cursor.moveToPosition(position)) {

				final String selectedId = String.valueOf(cursor.getString(cursor
						.getColumnIndex("_id")));

				final CheckBox cBox = ((CheckBox) v.findViewById(R.id.filter_checkbox));
				// The listener captures this row's value id and position, so a recycled view gets
				// a new listener each time it is bound.
				cBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CheckBox cb = ((CheckBox) v.findViewById(R.id.filter_checkbox));
						// Finds the join-table row linking this value to the selected criterion;
						// its _id, not the value's own id, is what the activity receives. The flag
						// and the activity are only updated when such a row exists.
						Cursor c_v = ManagedObjectContext.getInstance().query(
								SessionsFilterCriteria_SessionsFilterCriteriaValue.class,
								new String[] { "_id" },
								"criteriavalue_id ="
										+ selectedId
										+ " and criteria_id = "
										+ selectedCriteria.getID(), null, true);
						try {
							if (c_v.getCount() > 0) {
								c_v.moveToFirst();
								itemChecked[tempPos] = cb.isChecked();
								if (cb.isChecked() == false) {
							    	mCallback.onCriteriaFiltersDeselected(Long.toString(c_v.getLong(c_v.getColumnIndex("_id"))));
									
								} else {
									mCallback.onCriteriaFiltersSelected(Long.toString(c_v.getLong(c_v.getColumnIndex("_id"))));
								}
							}
						} finally {
							// Closed in finally so the cursor is released also when a callback
							// throws.
							c_v.close();
						}
					}
					});
				
				// A position past the end of itemChecked, as when the cursor holds more rows than
				// the array, leaves the box unchecked.
				try {
					cBox.setChecked(itemChecked[tempPos]);
				} catch (ArrayIndexOutOfBoundsException e) {

				}

				TextView filterName = ((TextView) v
						.findViewById(R.id.filter_name_text_view));

				filterName.setText(cursor.getString(cursor
						.getColumnIndex("name")));

			}

			return v;

		}

	}

}

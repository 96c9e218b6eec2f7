package com.dranovio.attendee;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.dranovio.attendee.models.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Flattens several sections into one list. Each section takes one header row followed by its
 * adapter's rows. Example: sections of 2 and 3 events give 7 rows, with headers at positions 0 and
 * 3.
 */
public abstract class SectionedAdapter extends BaseAdapter implements Filterable
{
	
	/**
	 * SessionListInterface : Interface that the activity should implement in order to
	 * get notified of the results of the filtering 
	 */
	public interface SessionListInterface{
		public void notifyActivity();
	}
	
	class Section
	{
		String caption;

		Adapter adapter;

		Section(String caption, Adapter adapter)
		{
			this.caption = caption;
			this.adapter = adapter;
		}
	}
	
	class ArrayFilter extends Filter
	{
		@SuppressWarnings("unchecked")
		@Override
		protected Filter.FilterResults performFiltering(CharSequence prefix)
		{
			FilterResults results = new FilterResults();
			
			// A snapshot of the unfiltered sections is taken on the first filter run.
			// clearOriginalValues must be called after the sections change, or later filters keep
			// working from the old snapshot.
			final List<Section> originalValues;
			synchronized (mLock) {
				if (mOriginalValues == null)
				{
					mOriginalValues = new ArrayList<Section>(sections);
				}
				originalValues = new ArrayList<Section>(mOriginalValues);
			}
			
			// An empty or null prefix restores every original section.
			if(prefix == null || prefix.length() == 0)
			{
				results.values = originalValues;
				results.count = originalValues.size();
			}
			else
			{
				String prefixString = prefix.toString().toLowerCase();
				ArrayList<Section>sectionsCopy = new ArrayList<Section>();
				for(Section aSection : originalValues){
						((SessionListAdapter)aSection.adapter).setNotifyOnChange(true);
						
					// Events are copied into a new SessionListAdapter so the original sections are
					// never changed by filtering. Every section adapter must be a
					// SessionListAdapter, or these casts fail.
					final List<Event> events = new ArrayList<Event>(((SessionListAdapter)aSection.adapter).events);
					int count = events.size();
					
					final List<Event> newEvents = new ArrayList<Event>(count);
					Section currentNewSection=new SectionedAdapter.Section((new String(aSection.caption)), new SessionListAdapter(((SessionListAdapter)aSection.adapter).mViewRoot.get(),(new ArrayList<Event>(((SessionListAdapter)aSection.adapter).events)))); 
					sectionsCopy.add(currentNewSection);
					
					for (int i = 0; i < count; i++)
					{
						final Event value = events.get(i);
						final String eventTitle = value.toString().toLowerCase();

						// First match against the whole, non-splitted value
						if (eventTitle.startsWith(prefixString))
						{
							newEvents.add(value);
						} else
						{
							final String[] words = eventTitle.split(" ");
							final int wordCount = words.length;

							// Start at index 0, in case eventTitle starts with
							// space(s)
							for (int k = 0; k < wordCount; k++)
							{
								if (words[k].startsWith(prefixString))
								{
									newEvents.add(value);
									break;
								}
							}
						}
						
					}

					SessionListAdapter tempAdapter=((SessionListAdapter)currentNewSection.adapter);

					tempAdapter.events.clear();

					tempAdapter.events.addAll(newEvents);
					
					// Sections with no matching events are dropped, so no header is shown without
					// rows under it.
					if (tempAdapter.events.size()==0) {
						sectionsCopy.remove(currentNewSection);
					}
									
					tempAdapter.notifyDataSetChanged();
					
				}
				
				results.values = sectionsCopy;
				results.count = sectionsCopy.size();
			}
			
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void publishResults(CharSequence constraint, FilterResults results)
		{		
			// The constraint is kept so callers can reapply the same filter after reloading data.
			filterConstraint = constraint;

			synchronized (mLock) {
			sections.clear();

			   if (results.values != null) {
			        sections.addAll((List<Section>)results.values);
			    }
			}
			
			if (results.count >= 0)
			{
				SectionedAdapter.this.notifyDataSetChanged();
				if (activity!=null) {
					activity.notifyActivity();
				}
			} else
			{
				SectionedAdapter.this.notifyDataSetInvalidated();
			}
			
		}

	}
	
	/**
	 * Headers use view type 0. Item types are shifted by 1 plus the type counts of all earlier
	 * sections.
	 */
	private static int TYPE_SECTION_HEADER = 0;
	private List<Section> sections = new ArrayList<Section>();
	private SessionListInterface activity;
	public ArrayFilter mFilter;
	public CharSequence filterConstraint = null;
	private final Object mLock = this;
	private List<Section> mOriginalValues = null;
	
	public SessionListInterface getActivity() {
		return activity;
	}

	public void setActivity(SessionListInterface activity) {
		this.activity = activity;
	}
	
	/**
	 * Filter : Gets the filter
	 */
	@Override
	public Filter getFilter() {
		if (mFilter == null) 
		{
			mFilter = new ArrayFilter();
		}

		return mFilter;
	}
	
	/**
	 * clearOriginalValues : Clears the saved unfiltered section list
	 */
	public void clearOriginalValues(){
		synchronized (mLock) {
			if (mOriginalValues!=null) {
				mOriginalValues.clear();
				mOriginalValues = null;
			}
		}
	}
	
	/*
	 * addSection: adds a section to the list.
	 */
	public void addSection(String caption, Adapter adapter)
	{
		synchronized (mLock) {
			sections.add(new Section(caption, adapter));
		}
	}
	
	/*
	 * clearSections: Clear de content of the section list.
	 */
	public void clearSections()
	{
		synchronized (mLock) {
			sections.clear();
		}
	}

	/*
	 * getItem: Gets an item in the list.
	 */
	@Override
	public Object getItem(int position)
	{
		for (Section section : this.sections)
		{
			if (position == 0)
				return section;
			int size = section.adapter.getCount() + 1;

			if (position < size)
				return section.adapter.getItem(position - 1);

			position -= size;
		}
		return null;
	}

	/*
	 * getCount: Gets the quantity of items in this adapter.
	 */
	@Override
	public int getCount()
	{
		int total = 0;

		for (Section section : this.sections)
			total += section.adapter.getCount() + 1;

		return total;
	}

	/*
	 * getViewTypeCount: Gets the view type count of the sections in this adapter
	 */
	@Override
	public int getViewTypeCount()
	{
		int total = 1;

		for (Section section : this.sections)
			total += section.adapter.getViewTypeCount();

		return total;
	}

	/*
	 * getItemViewType: Gets de item view type of a node in a given position
	 */
	@Override
	public int getItemViewType(int position)
	{
		// Example: section A has 1 type and section B has 2. A's items get type 1, and B's items
		// get type 2 or 3.
		int type = 1;
		for (Section section : this.sections)
		{
			if (position == 0)
				return TYPE_SECTION_HEADER;
			int size = section.adapter.getCount() + 1;

			if (position < size)
				return type + section.adapter.getItemViewType(position - 1);

			position -= size;
			type += section.adapter.getViewTypeCount();
		}

		// Positions past the last row return -1.
		return -1;
	}

	/*
	 * areAllItemSelectable: Verifies if all the items are selectables 
	 */
	public boolean areAllItemsSelectable()
	{
		return false;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return areAllItemsSelectable();
	}
	
	/*
	 * isEnabled: Verifies if the node in the given position is enabled
	 */
	@Override
	public boolean isEnabled(int position)
	{
		// Header rows cannot be clicked or selected.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	/*
	 * getView: Gets the view of the node in a given position
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int sectionnum = 0;
		for (Section section : this.sections) {
			if (position == 0)
				return (getHeaderView(section.caption, ((Event)section.adapter.getItem(0)).getDateTime(), sectionnum, convertView, parent));
			
			int size = section.adapter.getCount() + 1;

			if (position < size) {
				return (section.adapter.getView(position - 1, convertView, parent));
			}

			position -= size;
			sectionnum++;
		}

		return null;
	}

	/*
	 * getItemId: Gets the position using the same position.
	 */
	@Override
	public long getItemId(int position)
	{
		// Ids are row positions, so the same event gets a different id after filtering.
		return position;
	}

	/*
	 * getHeaderView: Must be implemented by the subclass, each subclass could implement
	 * a different header view.
	 */
	protected abstract View getHeaderView(String caption, Date time, int index, View convertView, ViewGroup parent);
}

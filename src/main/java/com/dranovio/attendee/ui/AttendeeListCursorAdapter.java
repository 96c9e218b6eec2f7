/*
 * Binds cursor rows to list items, puts a header above the first row of each group, and supports
 * fast scrolling through an AlphabetIndexer on one index column. A group is normally the first
 * character of the index column, with rows that start with neither a letter nor '*' gathered under
 * '#'. When exhibitors are sorted by booth, a group is instead a run of equal isFeatured values.
 * getView repositions the shared cursor for each row and reads the previous row to decide on a
 * header. Filtering gets a new cursor from the hosting activity, which must implement
 * AttendeeListCursorAdapterActivity. changeCursor keeps the indexer on the adapter's cursor.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dranovio.attendee.ExhibitorFilterActivity;
import com.dranovio.attendee.ExhibitorsActivity;
import com.dranovio.attendee.ProductListActivity;
import com.dranovio.attendee.ProductShowcaseActivity;
import com.dranovio.attendee.R;
import com.dranovio.attendee.SessionsFilterActivity;
import com.dranovio.attendee.WhwcActivity;

public class AttendeeListCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

    private final AlphabetIndexer alphabetIndexer;
    private Context context;
    private int columnNameIndex;
    /**
     * Column names parallel to textViewIds. textViewColumnIndexes holds their resolved indexes so
     * getView does not look them up for every row.
     */
    private String[] textViewColumnNames;
    private int[] textViewIds;
    private int[] textViewColumnIndexes;
    private Cursor exhCursor;
    private boolean sortByBooth;

    public AttendeeListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String indexColumnName, boolean sortBooth) {    
        
    	super(context, layout, c, from, to, flags);

        // Booth-sorted exhibitor lists get a single '*' section for the indexer; every other list
        // gets space, '*', '#' and A to Z.
        if(sortBooth && context instanceof ExhibitorsActivity){
            alphabetIndexer = new AlphabetIndexer(c, c.getColumnIndex(indexColumnName), "*");
        }
        else {
        	alphabetIndexer = new AlphabetIndexer(c, c.getColumnIndex(indexColumnName), " *#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        this.context = context;
        columnNameIndex = c.getColumnIndex(indexColumnName);
        textViewColumnNames = from;
        textViewIds = to;
        textViewColumnIndexes = new int[textViewColumnNames.length];
        exhCursor = c;
        sortByBooth = sortBooth;

        for(int i=0;i<textViewColumnNames.length;i++){
            textViewColumnIndexes[i] = c.getColumnIndex(textViewColumnNames[i]);
        }
    }

    @Override
    public int getCount() {
        // Reports zero rows while no cursor is set.
        return (getCursor() == null) ? 0 : getCursor().getCount();
    }

    // override method so as to add separator
    @Override
    public View getView(int position, View convertView, ViewGroup parent){  

        View rowView = super.getView(position, convertView, parent);

        boolean needsSeparator = false;
        
        TextView separator = (TextView) rowView.findViewById(R.id.separatortext);
        getCursor().moveToPosition(position);
        // Example: an index value of '3M' becomes '#3M' and falls in the '#' group, while '*Acme'
        // keeps '*' as its group character.
        String currentRow = getCursor().getString(columnNameIndex).trim();

        if (currentRow.isEmpty() || !(Character.isLetter(currentRow.charAt(0)) || currentRow.charAt(0) == '*'))
    		currentRow = "#" + currentRow;

        for(int i=0;i<textViewColumnNames.length;i++){
            TextView textView = (TextView) rowView.findViewById(textViewIds[i]);
            String name = getCursor().getString(textViewColumnIndexes[i]);
            // A leading '*' is dropped from the displayed text, and the rest is rendered as HTML.
            if(name.startsWith("*"))
                name = name.substring(1, name.length());
            
            textView.setText(Html.fromHtml(name));
        }

        // Filter screens never show headers: needsSeparator stays false, so the separator is
        // hidden.
        if(!(context instanceof ExhibitorFilterActivity || context instanceof SessionsFilterActivity)) {
		    if (position == 0) {
			    needsSeparator = true;
		    } else if(!sortByBooth){
			    getCursor().moveToPrevious();

			    String previousRow = getCursor().getString(columnNameIndex).trim();

			    if (previousRow.isEmpty() || !(Character.isLetter(previousRow.charAt(0)) || previousRow.charAt(0) == '*'))
				    previousRow = "#" + previousRow;


			    // The comparison is case-sensitive, so 'apple' after 'Apple' starts a new group
			    // just as 'apple' after 'Zebra' does.
			    if (currentRow.charAt(0) != previousRow.charAt(0)) {
                    needsSeparator = true;
                } else {
                    needsSeparator = false;
                }
		    }

            // In booth order only isFeatured matters: a header appears at position 0 and wherever
            // the flag differs from the previous row.
            if(sortByBooth && position != 0){
                //check whether the featured column is different
                getCursor().moveToPosition(position);
                int currentRowFeatured = getCursor().getInt(getCursor().getColumnIndex("isFeatured"));
                getCursor().moveToPrevious();
                int previousRowFeatured = getCursor().getInt(getCursor().getColumnIndex("isFeatured"));

                if(previousRowFeatured != currentRowFeatured){
                    needsSeparator = true;
                } else{
                    needsSeparator = false;
                }

            }
	    }

        if (separator != null && needsSeparator) {

            // separator is needed for this row
            getCursor().moveToPosition(position);

            // The cursor is moved back to this row first because the checks above left it on the
            // previous row. Alphabetical exhibitor, product and similar lists label the featured
            // block 'Featured Exhibitors' and other groups with their first character.
            // Booth-sorted exhibitors get 'Featured Exhibitors' or 'Booth Numbers'.
            if((context instanceof ExhibitorsActivity || context instanceof ProductShowcaseActivity || context instanceof WhwcActivity || context instanceof ProductListActivity) && !sortByBooth && rowView.findViewById(R.id.exhibitor_name_text_view) != null) {

                if(getCursor().getInt(getCursor().getColumnIndex("isFeatured")) == 1) {
                    separator.setText("Featured Exhibitors");
                } else {
                    separator.setText("" + currentRow.charAt(0));
                }
            } else if(context instanceof ExhibitorsActivity && rowView.findViewById(R.id.exhibitor_name_text_view) != null) {
                if(context instanceof ExhibitorsActivity && sortByBooth) {
                    if(getCursor().getInt(getCursor().getColumnIndex("isFeatured")) == 1){
                        separator.setText("Featured Exhibitors");
                    } else {
                        separator.setText("Booth Numbers");
                    }

                }
            } else {
                separator.setText("" + currentRow.charAt(0));
            }

            separator.setVisibility(View.VISIBLE);

        } else if (separator != null) {       
            // Rows are recycled through convertView, so a reused row that showed a header must
            // have it hidden here.
            separator.setVisibility(View.GONE);
        }

        return rowView;
    }
    
    //The cursor represents the filtered data
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    	((AttendeeListCursorAdapterActivity)context).setFilterConstraint(constraint);

    	// Runs on a background thread. The constraint is handed to the activity first so that
    	// getNewCursor can build the filtered query from it. The cast fails if the context does
    	// not implement AttendeeListCursorAdapterActivity.
    	return ((AttendeeListCursorAdapterActivity)context).getNewCursor();
    }

    
    @Override
    public void changeCursor(Cursor c) {

        // The indexer moves to the new cursor before the adapter switches, so section lookups and
        // rows read the same data.
        alphabetIndexer.setCursor(c);
        super.changeCursor(c);
    }

    
    @Override
    public int getPositionForSection(int sectionIndex) {
        return alphabetIndexer.getPositionForSection(sectionIndex);

    }

    @Override
    public int getSectionForPosition(int position) {
        return alphabetIndexer.getSectionForPosition(position);

    }

    @Override
    public Object[] getSections() {
        return alphabetIndexer.getSections();
    }

    public interface AttendeeListCursorAdapterActivity {
    	public void setFilterConstraint(CharSequence constraint);
    	public Cursor getNewCursor();
    }

}

/*
 * Shows the shared social media list as a grid of icons; tapping one opens its URL in
 * OpenWebViewActivity with the entry's name as title. With more than one show code configured, an
 * action-bar spinner of show-code descriptions filters the grid to entries whose show code matches
 * the chosen one, building a fresh adapter on each choice. Otherwise the full list is shown under
 * the custom section name. An empty visible list shows the info text in place of the grid.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.android.volley.toolbox.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.widget.TextView;

public class SocialMediaActivity extends CSAMenuActivity {

	/**
	 * Supplies the show-code descriptions stored under "showCodeDesc_" keys.
	 */
	SharedPreferences settings;
	
	GridView socialShareList;
	TextView social_item_info;
	
	List<SocialMedia> socialMediaListData ;
	SocialShareAdapter socialAdapter ;
	
	/**
	 * Reads from whatever socialAdapter currently is, so in spinner mode the position refers to
	 * the filtered list.
	 */
	AdapterView.OnItemClickListener socialClickListeener =new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SocialMedia soc = (SocialMedia) socialAdapter.getItem(position);
			Intent intent = new Intent(SocialMediaActivity.this, OpenWebViewActivity.class);
			intent.putExtra("URL", soc.getUrl());
			intent.putExtra("TITLE", soc.getName() );
			intent.putExtra("LoadProgress", true);
			startActivity(intent);
		}		
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_media);
				
		socialShareList = (GridView)findViewById(R.id.socialShareList);
		social_item_info = (TextView)findViewById(R.id.social_item_info);		
		// A reference to SocialManager's list, so entries it appends later are seen here.
		socialMediaListData = SocialManager.getInstance().socialMediaList;
		
		settings = AttendeeApp.getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);

		// Shown only in the branches without a spinner; with a spinner, each selection replaces it
		// with a filtered adapter.
		socialAdapter = new SocialShareAdapter(socialMediaListData, getApplicationContext());
		
		socialShareList.setOnItemClickListener(socialClickListeener);
		
		if(SettingsManager.getInstance().getValidShowCodes() != null)
		{
			
			String[] showCodesArray;
			List<String> showCodesList = new ArrayList<String>();
			List<String> showCodesDescList = new ArrayList<String>();
			
			showCodesArray = SettingsManager.getInstance().getValidShowCodes().split(",");
			
			// A single show code takes the plain branch below, with no spinner.
			if(showCodesArray.length > 1){
				
				showCodesList.addAll(Arrays.asList(showCodesArray));
				for(String showCodes:showCodesList){
					// Missing descriptions become "", keeping this list index-aligned with the
					// show codes so a spinner position also indexes alShowCodes.
					showCodesDescList.add(settings.getString("showCodeDesc_" + showCodes, ""));
				}
				
				View customNav = LayoutInflater.from(this).inflate(R.layout.colocation_view, null);
				final IcsSpinner colocatedSpinner = (IcsSpinner)customNav.findViewById(R.id.colocationspinner);
				
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, R.layout.sherlock_spinner_item, showCodesDescList.toArray(new String[showCodesDescList.size()]));
				
				adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
				colocatedSpinner.setSelection(showCodesList.size());
				
				// Final copy so the anonymous listener can capture it.
				final String[] alShowCodes = showCodesArray;
				
				colocatedSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(IcsAdapterView<?> parent, View selectedItemView, int position, long id) {

						List<SocialMedia> socialList = new ArrayList<SocialMedia>();
						
						// Example: codes "A,B" and position 1 keep only entries whose show code is
						// "B"; entries without a show code never appear in spinner mode.
						for(SocialMedia sc : SocialMediaActivity.this.socialMediaListData){
							if(sc.getShowCode() != null && sc.getShowCode().equals(alShowCodes[position])  ){
								socialList.add(sc);
							}
						}
					
						SocialMediaActivity.this.socialAdapter = new SocialShareAdapter(socialList, getApplicationContext());
						
						SocialMediaActivity.this.socialShareList.setAdapter(SocialMediaActivity.this.socialAdapter);
						
						SocialMediaActivity.this.socialAdapter.notifyDataSetChanged();						
						
						// Visibility is set both ways because an earlier selection may have hidden
						// either view.
						if(socialList != null && socialList.size() == 0){							
							SocialMediaActivity.this.social_item_info.setVisibility(View.VISIBLE);
							SocialMediaActivity.this.socialShareList.setVisibility(View.GONE);
						}else{
							SocialMediaActivity.this.social_item_info.setVisibility(View.GONE);
							SocialMediaActivity.this.socialShareList.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onNothingSelected(IcsAdapterView<?> parent) {
						
					}
				});	
				colocatedSpinner.setAdapter(adapter);
				// The spinner replaces the action-bar title, hence the title is switched off
				// below.
				getSupportActionBar().setCustomView(customNav);
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(false);	
			}else{
				getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getSocialmediaCustomName());
				getSupportActionBar().setLogo(R.drawable.icon);
				
				socialShareList.setAdapter(socialAdapter);				
				
				// Only the empty case changes visibility here; otherwise the layout's defaults
				// stand.
				if(socialMediaListData != null && socialMediaListData.size() == 0){					
					social_item_info.setVisibility(View.VISIBLE);
					socialShareList.setVisibility(View.GONE);
				}
			}
		}else{
			getSupportActionBar().setTitle(DashboardItemsManager.getInstance().getSocialmediaCustomName());
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setLogo(R.drawable.icon);
			
			
			socialShareList.setAdapter(socialAdapter);
			
			if(socialMediaListData != null && socialMediaListData.size() == 0){
				social_item_info.setVisibility(View.VISIBLE);
				socialShareList.setVisibility(View.GONE);
			}	
		}
		
	}

	/**
	 * Wraps the list it is given without copying it; items are SocialMedia entries shown as icons
	 * only.
	 */
	public class SocialShareAdapter extends BaseAdapter{
		
		List<SocialMedia> data ;
		android.view.LayoutInflater mInflater;
		Context context;
		
		public SocialShareAdapter(List<SocialMedia> socialMediaList,
				Context context) {
			data = socialMediaList;
			this.context = context;
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// A null list counts as zero items.
			return (data == null)? 0 :data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position.
			return position;
		}

		/**
		 * Inflates a cell only when there is no recycled view, caching its image view in the tag
		 * so recycled cells skip findViewById.
		 */
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			
			ViewHolder holder;
			SocialMedia soc = data.get(position);
			
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.eachsocialitem, parent, false);
				
				holder = new ViewHolder();
				holder.image  = (FadeInNetworkImageView)convertView.findViewById(R.id.socialIcon);
				convertView.setTag(holder);				
				
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The bundled asset bitmap (possibly null) is shown if loading the server icon fails.
			holder.image.setErrorImage(soc.getBitmapImage());		
			holder.image.setImageUrl(soc.getServerLocation(), AttendeeApp.getImageLoader());
				
			
					
			return convertView;
		}
		
		class ViewHolder{
			FadeInNetworkImageView image;
			org.holoeverywhere.widget.TextView name;
		}
	}

	/**
	 * No data updates affect this screen, so nothing happens.
	 */
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
		
	}

}

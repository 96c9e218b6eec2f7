package com.dranovio.attendee;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Base for the screens with an options menu. It inflates the one shared menu, whose items are all
 * hidden; each screen shows its own in onPrepareOptionsMenu. Items a screen passes up are handled
 * here.
 */
public abstract class CSAMenuActivity extends CSABaseActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up returns to the dashboard: the one below, or a new one when this screen is alone
				if (isTaskRoot()) {
					startActivity(new Intent(this, DashboardActivity.class));
				}
				finish();
				return true;
			case R.id.settings_menu_item:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.home_menu_item:
				intent = new Intent(this, DashboardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			case R.id.scan_exhibitors_menu_item:
				intent = new Intent(this, CaptureActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("HOME_TITLE", item.getTitle());
				startActivityForResult(intent, 0);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}

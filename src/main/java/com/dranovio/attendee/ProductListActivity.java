/*
 * Hosts one fragment in product_list_frag, chosen by the page_type extra, which defaults to 1.
 * Type 3 shows ProductMoreInfoFragment under the About_trend title. Type 4 shows
 * ProductExhibitorFragment, and any other type shows ProductsFragment. Both of these receive the
 * intent's full extras as their arguments and take product_title as the bar title when it is
 * present. The home button finishes the activity.
 */
package com.dranovio.attendee;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

public class ProductListActivity extends CSAMenuActivity {

	@Override
	public void dataUpdateDidFinish(String notificationKey) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list_fragment);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);
		int type = getIntent().getIntExtra("page_type", 1);
		if (type == 3) {
			getSupportActionBar().setTitle(getString(R.string.About_trend));
			ProductMoreInfoFragment productCategories = ProductMoreInfoFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.product_list_frag, productCategories, getString(R.string.About_trend_list)).commit();

		} else {
			String title = getIntent().getStringExtra("product_title");
			if (title != null) {
				getSupportActionBar().setTitle(title);
			}

			if (getIntent().getIntExtra("page_type", 1) == 4) {

				ProductExhibitorFragment exhibitorFragment = new ProductExhibitorFragment();
				// Passing every extra gives the fragment both page_type and the exhibitor category
				// uid that its type 4 query reads.
				exhibitorFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.product_list_frag, exhibitorFragment).commit();

			} else {

				ProductsFragment productFragment = new ProductsFragment();
				productFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.product_list_frag, productFragment).commit();
			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handeled = false;
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Home closes this screen and counts as handled; other items go to the parent menu
			// handling.
			this.finish();
			handeled = true;
		}
			break;
		default:
			handeled = super.onOptionsItemSelected(item);
			break;
		}
		return handeled;
	}

}

/*
 * Builds the page in code rather than from a layout: a ScrollView around a vertical LinearLayout
 * holding a title and an HTML body. The body is one string assembled from the "Settings"
 * preferences before any view is made.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * The "more information" page of the product showcase, also shown as "About trend": the show's
 * title and the descriptions ShowInfoWebAction stored in the "Settings" preferences, one per
 * configured show code ("showDescription_" + code), or the one stored under "showDescription_"
 * when no show codes are configured.
 */
public class ProductMoreInfoFragment extends Fragment {

	public static ProductMoreInfoFragment newInstance() {
		return new ProductMoreInfoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SharedPreferences settings = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);

		StringBuilder description = new StringBuilder();
		// A comma-separated list of codes; null selects the single-description branch below.
		String showCodes = SettingsManager.getInstance().getValidShowCodes();
		if (showCodes != null) {
			for (String code : showCodes.split(",")) {
				// Codes are trimmed, so "A, B" reads the keys for "A" and "B". A missing key gives
				// "" and is skipped.
				String text = settings.getString(AttendeeAppConstants.SHOW_DESCRIPTION_NAME + code.trim(), "");
				if (!TextUtils.isEmpty(text)) {
					// The break goes only between texts: with texts for A and C but none for B,
					// the result is textA<br/><br/>textC, with no leading break.
					description.append(description.length() > 0 ? "<br/><br/>" : "").append(text);
				}
			}
		} else {
			description.append(settings.getString(AttendeeAppConstants.SHOW_DESCRIPTION_NAME, ""));
		}

		// 16dp in pixels; at density 2.0 this is 32 px, used for the outer padding and for the gap
		// above the body.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(getActivity());
		title.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
		title.setText(settings.getString("showTitle", getString(R.string.About_trend)));
		content.addView(title);

		TextView body = new TextView(getActivity());
		body.setPadding(0, padding, 0, 0);
		// The stored descriptions are HTML, and LinkMovementMethod makes their links tappable.
		body.setText(Html.fromHtml(description.toString()));
		body.setMovementMethod(LinkMovementMethod.getInstance());
		content.addView(body);

		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.addView(content);
		return scrollView;
	}
}

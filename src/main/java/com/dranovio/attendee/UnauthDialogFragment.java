/*
 * Builds the dashboard prompt for users who are not signed in and picks its content from the
 * stored verification code. With no code, it welcomes the user, links to LearnMoreActivity and
 * ChooseLoginActivity, and its dismiss button records the time and hides the parent. With a code
 * other than "verified", it offers an "already verified" check and a resend of the verification
 * mail. Both run as web actions whose delegate is the hosting DashboardActivity. Other states keep
 * the layout's own texts with no click handlers set here, and every state tints the primary
 * button.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import org.holoeverywhere.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.webservices.AccountVerificationWebAction;
import com.dranovio.attendee.webservices.VerifyEmailCheckWebAction;
import com.google.android.gms.analytics.Tracker;

import org.holoeverywhere.app.DialogFragment;

public class UnauthDialogFragment extends DialogFragment {

	/**
	 * Analytics tracker fetched in onCreateView and used by every button handler to log clicks.
	 */
	private Tracker easyTracker = null;

	static UnauthDialogFragment newInstance() {

		UnauthDialogFragment f = new UnauthDialogFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.unauth_dialog, container, false);

		TextView txtViewName = (TextView) v.findViewById(R.id.textview_title);
		TextView txtViewInst = (TextView) v.findViewById(R.id.textview_msg);
		Button secondaryBtn = (Button) v.findViewById(R.id.btn_secondary);
		Button primaryBtn = (Button) v.findViewById(R.id.btn_primary);
		ImageView infoIcon= (ImageView) v.findViewById(R.id.welcomeInfoIcon);
		easyTracker = AnalyticUtil.getAnalyticTracker(getActivity());
		v.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_top));
		v.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_top));

		// Welcome state: the user is not signed in and no verification code is stored.
		if (!AttendeeApp.isUserAuthenticated()
				&& TextUtils.isEmpty(AttendeeApp.getVerficationCode())) {


			txtViewName.setText(getString(R.string.welcome_label));

			/** Method to launch the learn more page **/
			infoIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent webIntent = new Intent(getActivity(), LearnMoreActivity.class);
					startActivity(webIntent);


				}
			});

			// The resource keeps markup as escaped entities. The replaces restore the tags, and
			// the first fromHtml decodes any remaining entities into text that the second fromHtml
			// parses as HTML. For example, "&lt;b&gt;" becomes "<b>" and renders bold.
			String welcomeInfoText = getString(R.string.login_nag).replace("&lt;","<").replace("&gt;",">");
			txtViewInst.setText(Html
					.fromHtml(Html.fromHtml(welcomeInfoText).toString()));

			// LinkMovementMethod makes the links in the rendered text tappable.
			txtViewInst.setMovementMethod(LinkMovementMethod.getInstance());

			primaryBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AnalyticUtil.sendClickEventTrack(easyTracker,getString(R.string.ui_event_category),getString(R.string.button_press_action),
							getString(R.string.login_dashboard_track_button));
					Intent loginChooseIntent = new Intent(getActivity(),
							ChooseLoginActivity.class);
					startActivity(loginChooseIntent);
				}
			});

			secondaryBtn.setOnClickListener(new View.OnClickListener() {
				

				@Override
				public void onClick(View v) {

					AnalyticUtil.sendClickEventTrack(easyTracker,getString(R.string.ui_event_category),getString(R.string.button_press_action),
							getString(R.string.dismiss_dashboard_track_button));
					// The host must be a DashboardActivity, since the handler casts getActivity()
					// to call hideParent.
					setCancelable(true);
					UnauthDialogFragment.this.dismiss();

					// Saves the dismissal time in milliseconds under "dismissTimeStamp" in the
					// private "Settings" preferences; commit writes synchronously before the
					// parent is hidden.
					SharedPreferences prefs = getSharedPreferences("Settings",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("dismissTimeStamp",
							System.currentTimeMillis());
					editor.commit();

					((DashboardActivity) getActivity()).hideParent();

				}
			});
		} else if (!AttendeeApp.isUserAuthenticated()
				&& !TextUtils.isEmpty(AttendeeApp.getVerficationCode())
				&& !AttendeeApp.getVerficationCode().equals(
						"verified")) {

			// Verification state: a code exists but is not "verified", so the account still awaits
			// email confirmation.
			txtViewName.setText(getString(R.string.verify_label));
			txtViewInst.setText(Html.fromHtml(getString(R.string.verify_nag)));
			primaryBtn.setText(getString(R.string.btn_verified_already));

			primaryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					AnalyticUtil.sendClickEventTrack(easyTracker,getString(R.string.ui_event_category),getString(R.string.button_press_action),
							getString(R.string.verified_already_dashboard_track_button));
					// When offline nothing is sent, and a long toast shows the error message
					// instead.
					if (AttendeeApp.isConnected()) {
						VerifyEmailCheckWebAction verficationCheckAction = new VerifyEmailCheckWebAction();
						verficationCheckAction
								.setDelegate((DashboardActivity) getActivity());
						// Sets a class-level flag, shared by all instances, before the check is
						// executed.
						VerifyEmailCheckWebAction
								.setInitiatedFromAlreadyVerifiedButtonClick(true);
						// The message and buttons are replaced by a progress indicator with a
						// status text; nothing in this class restores them.
						v.findViewById(R.id.textview_msg).setVisibility(
								View.GONE);
						v.findViewById(R.id.unauth_action_but_layout)
								.setVisibility(View.GONE);
						v.findViewById(R.id.sending_progress).setVisibility(
								View.VISIBLE);
						((TextView) v.findViewById(R.id.sending_info))
								.setText(R.string.unauth_verify_account);
						verficationCheckAction.execute();

					} else {
						Toast.makeText(
								(DashboardActivity) getActivity(),
								getString(R.string.error_verify_email_message),
								Toast.LENGTH_LONG).show();
					}
				}
			});

			secondaryBtn.setText(R.string.btn_resend_link);
			secondaryBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View button) {

					AnalyticUtil.sendClickEventTrack(easyTracker,getString(R.string.ui_event_category),getString(R.string.button_press_action),
							getString(R.string.resend_link_dashboard_track_button));
					if (AttendeeApp.isConnected()) {
						v.findViewById(R.id.textview_msg).setVisibility(
								View.GONE);
						v.findViewById(R.id.unauth_action_but_layout)
								.setVisibility(View.GONE);
						v.findViewById(R.id.sending_progress).setVisibility(
								View.VISIBLE);
						((TextView) v.findViewById(R.id.sending_info))
								.setText(R.string.unauth_send_verify_mail);
						// The resend passes the last name, the authentication token as the badge
						// number, and the valid event ids.
						AccountVerificationWebAction verifyAction = new AccountVerificationWebAction();
						verifyAction
								.setDelegate((DashboardActivity) getActivity());
						verifyAction.setLastName(AttendeeApp.getLastName());
						verifyAction.setBadgeNumber(AttendeeApp
								.getAuthenticationToken());
						verifyAction.setEventId(SettingsManager.getInstance()
								.getValidEventIds());
						// Here v is the dialog's root view from onCreateView, not the clicked
						// button, which this handler names button.
						v.setEnabled(false);
						verifyAction.execute();

					} else {

						Toast.makeText(
								(DashboardActivity) getActivity(),
								getString(R.string.error_verify_email_message),
								Toast.LENGTH_LONG).show();
					}

				}
			});

		}

		// MULTIPLY scales each color channel of the button background by the toolbar color; this
		// runs for every state, including those where no listener was set.
		primaryBtn
				.getBackground()
				.setColorFilter(
						getResources().getColor(
								R.color.toolbarBackgroundColor),
						PorterDuff.Mode.MULTIPLY);

		return v;
	}
}

/*
 * Screen for an attendee whose email address still needs confirming, offering four actions: open
 * an email client, ask the server whether verification is done, continue as a guest, or tap a
 * rotating sponsor banner. The activity is the delegate for both web actions, so every server
 * reply arrives in actionCompleted. A failed check opens a dialog whose resend button starts an
 * AccountVerificationWebAction, and that reply comes back through the same method. The
 * progressDialog and alert fields are shared across these calls. Banner rotation is started by
 * onResume through updateSponsor and stopped in onPause.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.ui.helpers.CustomListViewAdapter;
import com.dranovio.attendee.ui.helpers.ImageTextRowItem;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.AsyncTask;
import com.dranovio.attendee.util.UIUtil;
import com.dranovio.attendee.webservices.AccountVerificationWebAction;
import com.dranovio.attendee.webservices.DataUpdater;
import com.dranovio.attendee.webservices.VerifyEmailCheckWebAction;
import com.dranovio.webservices.WebAction;
import com.dranovio.webservices.WebActionDelegate;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.internal.DialogTitle;

/**
 * The activity registers itself both as the web action delegate and as the item listener of the
 * email-client list, so each kind of callback lands in a single method here.
 */
public class VerificationActivity extends CSABaseActivity implements
        WebActionDelegate, AdapterView.OnItemClickListener {

    /**
     * A new dialog is created for each server request and replaced in this field; actionCompleted
     * dismisses whichever one is stored at that moment.
     */
    private ProgressDialog progressDialog = null;
    private Button emailButton = null;
    private Button verifiedAlreadyButton = null;
    /**
     * Non-null only while rotation runs: updateSponsor creates it only when it is null, and
     * onPause cancels and clears it, so each resume starts at most one timer.
     */
    private Timer timer;
    private FadeInNetworkImageView adImageView = null;
    /**
     * Posted to the banner view's UI thread on every timer tick; onPause clears it when the screen
     * stops showing.
     */
    private Runnable bannerUpdater = null;
    /**
     * Read by displayBanner to choose the image and by userClickAdBanner to decide where a tap
     * leads.
     */
    private Sponsor displayedSponsor;
    /**
     * Rows of the email-client dialog, built in the same index order as listOfEmailClientIntents.
     */
    List<ImageTextRowItem> rowItems = null;
    /**
     * Holds the unsuccessful-verification dialog so the resend button and onPause can dismiss it.
     */
    private AlertDialog alert = null;
    private Tracker easyTracker = null;
    /**
     * Index-aligned with the dialog rows so onItemClick can map a tapped position to an intent; an
     * entry can be null when a package has no launch intent.
     */
    List<Intent> listOfEmailClientIntents = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.verification_view);

        // The tracker must exist before any click handler runs, because each handler passes it to
        // sendClickEventTrack.
        easyTracker = AnalyticUtil.getAnalyticTracker(this);

        // Enable back button and home
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setLogo(R.drawable.one_px);
        getSupportActionBar().setTitle(R.string.verification_header_label);

        // Change color of button
        emailButton = (Button) findViewById(R.id.verify_email_button);
        // MULTIPLY blends the toolbar colour into the existing background drawable instead of
        // replacing the drawable.
        emailButton.getBackground().setColorFilter(
                getResources().getColor(
                        R.color.toolbarBackgroundColor),
                PorterDuff.Mode.MULTIPLY);

        verifiedAlreadyButton = (Button) findViewById(R.id.already_verified_button);
        verifiedAlreadyButton.getBackground().setColorFilter(
                getResources().getColor(
                        R.color.toolbarBackgroundColor),
                PorterDuff.Mode.MULTIPLY);

        // A masked address is shown only when one is stored; otherwise the button keeps its layout
        // text.
        if (!TextUtils.isEmpty(AttendeeApp.getAttendeeEmail())) {
            emailButton.setText(UIUtil.maskEmail(AttendeeApp
                    .getAttendeeEmail()));
        }

        // updateSponsor and displayBanner use this view from the first onResume on, so it has to
        // be assigned here in onCreate.
        adImageView = (FadeInNetworkImageView) findViewById(R.id.ad_button_login_screen);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP brings an existing ChooseLoginActivity to the front and removes
                // activities above it in the task; finish then also ends this screen.
                Intent parentActivityIntent = new Intent(this,
                        ChooseLoginActivity.class);
                parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(parentActivityIntent);
                result = true;
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Called from the layout with a View and from dialogs with null, which works because v is
     * never read. It records the click, then opens the dashboard without finishing this activity.
     */
    public void continueWithoutLoggin(View v) {

        AnalyticUtil.sendClickEventTrack(easyTracker,
                getString(R.string.ui_event_category),
                getString(R.string.button_press_action),
                getString(R.string.continue_as_guest_track_button));
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {

        // Rotation is restarted on every resume and is paired with the teardown in onPause.
        updateSponsor();
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Clearing the runnable and cancelling the timer stops rotation while the screen is not
        // visible. Because timer becomes null again, the next onResume schedules a fresh one.
        bannerUpdater = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The dialog is dismissed on pause and is not recreated on resume.
        if (alert != null) {
            alert.dismiss();
        }
        super.onPause();
    }


    /**
     * With no sponsor, the banner is hidden. With more than one, a timer fires at delay 0 and then
     * every banner_rotation_duration milliseconds, and each tick fetches the next sponsor itself.
     * With exactly one, that sponsor is displayed once without a timer.
     */
    private void updateSponsor() {
        // Retrieve sponsor banner
        displayedSponsor = SponsorsManager.getInstance().getNextSponsor();
        if (displayedSponsor != null) {
            bannerUpdater = new Runnable() {
                public void run() {
                    displayedSponsor = SponsorsManager.getInstance()
                            .getNextSponsor();
                    displayBanner();
                }
            };

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's background thread, so the view update is
                    // handed to the UI thread with post; the field is read at tick time.
                    adImageView.post(bannerUpdater);
                }
            };

            // The sponsor count alone decides between rotating and a single display, for example 3
            // sponsors rotate and 1 sponsor is shown statically.
            if (SponsorsManager.getInstance().getSponsorCount() > 1) {
                if (timer == null) {
                    timer = new Timer();

                    timer.schedule(
                            task,
                            0,
                            getResources().getInteger(
                                    R.integer.banner_rotation_duration));
                }
            } else {
                // There is only one banner so just display it once and don't
                // animate
                displayBanner();
            }
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The image is loaded from the sponsor's server location through the shared image loader, with
     * the sponsor's banner image set as the error fallback. A null sponsor hides the view.
     */
    private void displayBanner() {
        if (displayedSponsor != null) {
            adImageView.setVisibility(View.VISIBLE);
            adImageView.setImageUrl(
                    displayedSponsor.getServerLocation(),
                    AttendeeApp.getImageLoader());
            adImageView.setErrorImage(displayedSponsor.getBannerImage());
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key opens ChooseLoginActivity without
        // finishing this screen.
        Intent intent = new Intent(this, ChooseLoginActivity.class);
        startActivity(intent);
    }

    /**
     * When connected, a cancelable progress dialog is shown and the email check is executed, and
     * the result arrives in actionCompleted. Offline, only a toast appears and no request is made.
     */
    public void verifiedAlready(View v) {

        AnalyticUtil.sendClickEventTrack(easyTracker,
                getString(R.string.ui_event_category),
                getString(R.string.button_press_action),
                getString(R.string.i_have_verified_track_button));
        // If we are not in offline mode, try verification check with server. If
        // not, display a message.
        if (AttendeeApp.isConnected()) {

            // ask the server whether the email has been verified
            VerifyEmailCheckWebAction verficationCheckAction = new VerifyEmailCheckWebAction();
            verficationCheckAction.setDelegate(this);
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Verifying...");
            progressDialog.show();
            verficationCheckAction.execute();

        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_verify_email_message),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The progress dialog is dismissed first for every outcome, then the action type is told apart
     * with instanceof. A failed request of either type shows the unsuccessful-verification dialog.
     */
    public void actionCompleted(final WebAction action) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (action.success()) {
            // Case: VerifyEmailCheckWebAction
            if (action instanceof VerifyEmailCheckWebAction) {
                Log.w("V3",
                        "***** Verified from desktop: authenticated? "
                                + AttendeeApp.isUserAuthenticated());

                // A successful request is not enough: the screen moves on only when AttendeeApp
                // reports the user as authenticated after the check.
                if (AttendeeApp.isUserAuthenticated()) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.verification_success),
                            Toast.LENGTH_LONG).show();
                    // The acknowledgement is recorded and a single data refresh is triggered
                    // before the dashboard opens.
                    AttendeeApp.setHasAcknowledgedVerification(true);
                    DataUpdater dataUpdater = DataUpdater.getInstance();
                    dataUpdater.runOnce();
                    Intent verifyIntent = new Intent(
                            VerificationActivity.this,
                            DashboardActivity.class);
                    startActivity(verifyIntent);
                } else {
                    displayUnsuccessfullVerificationErrorMessage();
                }

            } else if (action instanceof AccountVerificationWebAction) {
                // Case: AccountVerificationWebAction
                new AsyncTask<Integer, Void, String>() {
                    @Override
                    protected String doInBackground(Integer... params) {
                        // Save attendee email and name
                        String email = ((AccountVerificationWebAction) action)
                                .getAttendeeEmail();
                        // The profile fields are saved only when the response carries an email.
                        // The name and event id are stored as given, and the code only when
                        // non-empty, so an empty code never overwrites a stored one.
                        if (!TextUtils.isEmpty(email)) {
                            AttendeeApp.setAttendeeEmail(email);

                            // Save attendee name
                            String name = ((AccountVerificationWebAction) action)
                                    .getAttendeeName();
                            AttendeeApp.setAttendeeName(name);

                            AttendeeApp.setAttendeeEventId(((AccountVerificationWebAction) action)
                                    .getEventId());

                            String vCode = ((AccountVerificationWebAction) action)
                                    .getVerificationCode();
                            if (!TextUtils.isEmpty(vCode)) {
                                AttendeeApp.setVerficationCode(vCode);
                            }
                        }

                        // The error message is returned whether or not an email was present.
                        return ((AccountVerificationWebAction) action)
                                .getErrorMessage();
                    }

                    @Override
                    protected void onPostExecute(final String errorMsg) {
                        // Success needs both an empty error and a stored email, which may come
                        // from this response or from earlier. For example, an empty error with no
                        // stored email falls through to displayErrorMessage, which then shows its
                        // generic message.
                        if (TextUtils.isEmpty(errorMsg)
                                && !TextUtils
                                .isEmpty(AttendeeApp.getAttendeeEmail())) {
                            Intent verifyIntent = new Intent(
                                    VerificationActivity.this,
                                    VerificationActivity.class);
                            startActivity(verifyIntent);
                            super.onPostExecute(errorMsg);
                        } else {
                            // Show the error dialog
                            displayErrorMessage(errorMsg);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
            }
        } else {
            // display dialog
            displayUnsuccessfullVerificationErrorMessage();
        }
    }

    /**
     * Activities that accept ACTION_SEND with type message/rfc822 are collected. For each one, the
     * package's launch intent is stored rather than the send intent, along with its label, so
     * choosing a row opens that app's main screen.
     */
    public void verifyEmailClicked(View v) {
        AnalyticUtil.sendClickEventTrack(easyTracker,
                getString(R.string.ui_event_category),
                getString(R.string.button_press_action),
                getString(R.string.email_track_button));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        Intent launchIntent;
        final PackageManager pkgManager = getPackageManager();
        // apps that can handle this intent
        List<ResolveInfo> activities = pkgManager.queryIntentActivities(intent,
                0);
        final List<String> listOfEmailClientNames = new ArrayList<String>();
        listOfEmailClientIntents = new ArrayList<Intent>();
        Log.v("V3", "--------activities.size" + activities.size());
        // The lists activities, listOfEmailClientNames, listOfEmailClientIntents and rowItems all
        // share this loop's index order.
        for (ResolveInfo resInfo : activities) {
            launchIntent = pkgManager
                    .getLaunchIntentForPackage(resInfo.activityInfo.packageName);
            listOfEmailClientIntents.add(launchIntent);
            listOfEmailClientNames.add(resInfo.loadLabel(pkgManager)
                    .toString());
        }
        // The dialog is created from an empty builder, and its custom view and title are then set
        // on the dialog itself.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final AlertDialog dialog = alertDialog.create();
        LayoutInflater inflater = this.getLayoutInflater();
        View convertView = (View) inflater.inflate(
                R.layout.custom_list_view_dialog, null);
        dialog.setView(convertView);
        dialog.setTitle("Choose Email Client");
        ListView lv = (ListView) convertView.findViewById(R.id.listview_dialog);
        rowItems = new ArrayList<ImageTextRowItem>();
        for (int i = 0; i < listOfEmailClientNames.size(); i++) {
            ImageTextRowItem item = new ImageTextRowItem(
                    loadIconForResolveInfo(activities.get(i), pkgManager),
                    listOfEmailClientNames.get(i));
            rowItems.add(item);
        }

        CustomListViewAdapter adapter = new CustomListViewAdapter(this,
                R.layout.image_text_list_item, rowItems);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        dialog.show();

        // The title and divider views are looked up only after show(), when the dialog's content
        // views exist.
        DialogTitle titleView = (DialogTitle) dialog
                .findViewById(R.id.alertTitle);
        titleView.setTextColor(getResources().getColor(
                R.color.toolbarBackgroundColor));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F);

        View titleDivider = (View) dialog.findViewById(R.id.titleDivider);
        titleDivider.setBackgroundColor(getResources().getColor(
                R.color.toolbarBackgroundColor));
    }

    public void onItemClick(final AdapterView<?> parent, View view,
                            final int position, long id) {
        // The position indexes the intent list built in the same order as the rows; a null launch
        // intent makes the tap do nothing.
        Intent clientIntent = listOfEmailClientIntents.get(position);
        if (clientIntent != null) {
            startActivity(clientIntent);
        }
    }

    /**
     * Three sources are tried in order: the icon from resolvePackageName's resources, then
     * getIconResource from the activity's package, both fetched through getIcon, and finally
     * ri.loadIcon. A missing package is logged and also falls through to loadIcon.
     */
    Drawable loadIconForResolveInfo(ResolveInfo ri, PackageManager mPm) {
        Drawable dr;
        try {
            if (ri.resolvePackageName != null && ri.icon != 0) {
                dr = getIcon(mPm.getResourcesForApplication(ri.resolvePackageName),
                        ri.icon);
                if (dr != null) {
                    return dr;
                }
            }
            final int iconRes = ri.getIconResource();
            if (iconRes != 0) {
                dr = getIcon(
                        mPm.getResourcesForApplication(ri.activityInfo.packageName),
                        iconRes);
                if (dr != null) {
                    return dr;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("V3", "Couldn't find resources for package", e);
        }
        return ri.loadIcon(mPm);
    }

    @SuppressLint("NewApi")
    Drawable getIcon(Resources res, int iconId) {
        // Stays null when the resource is missing, so the caller moves on to its next icon source.
        Drawable d = null;
        try {
            // SDK 15 and above
            if (Build.VERSION.SDK_INT >= 15) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                d = res.getDrawableForDensity(iconId,
                        getLauncherLargeIconDensity(am));
            }
            // SDK 14 and below
            else {
                d = res.getDrawable(iconId);
            }
        } catch (Resources.NotFoundException e) {

        }
        return d;
    }

    @SuppressLint("NewApi")
    private int getLauncherLargeIconDensity(ActivityManager am) {
        final int result;
        if (Build.VERSION.SDK_INT >= 11) {
            result = am.getLauncherLargeIconDensity();
        } else {
            final Resources res = getResources();
            final int densityDpi = res.getDisplayMetrics().densityDpi;
            final Configuration conf = res.getConfiguration();
            final int sw;
            if (Build.VERSION.SDK_INT >= 13) {
                sw = conf.smallestScreenWidthDp;
            } else {
                DisplayMetrics metrics = res.getDisplayMetrics();
                // Dividing the shorter pixel side by the density scale gives dp; for example,
                // 1280x800 pixels at density 1.5 gives 800 / 1.5, truncated to 533.
                sw = (int) (Math.min(metrics.widthPixels, metrics.heightPixels)
                        / metrics.density);
            }
            if (sw < 600) {
                // Smaller than approx 7" tablets, use the regular icon size.
                result = densityDpi;
            } else {

                switch (densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        result = DisplayMetrics.DENSITY_MEDIUM;
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        result = DisplayMetrics.DENSITY_HIGH;
                        break;
                    case DisplayMetrics.DENSITY_TV:
                        result = DisplayMetrics.DENSITY_XHIGH;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        result = DisplayMetrics.DENSITY_XHIGH;
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        result = DisplayMetrics.DENSITY_XXHIGH;
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        // Twice XHIGH is 640.
                        result = DisplayMetrics.DENSITY_XHIGH * 2;
                        break;
                    default:
                        // The factor 1.5 matches the MEDIUM to HIGH step, and adding .5 before the
                        // cast rounds to nearest; for example, 400 becomes 600.5, which is cast to
                        // 600.
                        result = (int) (densityDpi * 1.5f + .5f);
                }
            }
        }
        return result;
    }

    @Override
    public void userClickAdBanner(View v) {
        if (displayedSponsor != null) {
            if (displayedSponsor.getAdType() == 0) {
                if (displayedSponsor.getTarget() != null
                        && displayedSponsor.getTarget().length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(displayedSponsor.getTarget()));
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Details Unavailable")
                            .setMessage(
                                    "There are no additional details available for this sponsor")
                            .setNeutralButton(R.string.ok_button, null).show();
                }
            } else {
                // Must be an exhibitor
                String sponsorUID = displayedSponsor.getTarget();
                if (ManagedObjectContext.getInstance().findExhibitorByUID(
                        sponsorUID) != null) {
                    // Found it
                    Intent intent = new Intent(this,
                            ExhibitorInfoActivity.class);
                    intent.putExtra("uid", sponsorUID);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Details Unavailable")
                            .setMessage(
                                    "There are no additional details available for this sponsor")
                            .setNeutralButton(R.string.ok_button, null).show();
                }
            }
        }
    }

    /**
     * The dialog offers three buttons: resend the verification link, return to login, or continue
     * as a guest. Its dialog object is kept in alert for dismissal by the resend button and by
     * onPause.
     */
    private void displayUnsuccessfullVerificationErrorMessage() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(
                R.layout.verify_stacked_buttons_dialog, null);

        View.OnClickListener resendLinkClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                if (AttendeeApp.isConnected()) {

                    // The request is built from the stored last name, the authentication token as
                    // badge number and the valid event ids. Its reply reaches the
                    // AccountVerificationWebAction branch of actionCompleted.
                    AccountVerificationWebAction verifyAction = new AccountVerificationWebAction();
                    verifyAction.setDelegate(VerificationActivity.this);
                    verifyAction.setLastName(AttendeeApp.getLastName());
                    verifyAction.setBadgeNumber(AttendeeApp
                            .getAuthenticationToken());
                    verifyAction.setEventId(SettingsManager.getInstance()
                            .getValidEventIds());
                    progressDialog = new ProgressDialog(
                            VerificationActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                    progressDialog.setMessage("Sending verification email...");
                    progressDialog.show();
                    // alert is assigned at the end of the enclosing method, before any button can
                    // be clicked, so here it refers to this dialog.
                    alert.dismiss();
                    verifyAction.execute();
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.error_verify_email_message),
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        View.OnClickListener emailBadgeClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                // Returns to login with CLEAR_TOP; unlike the Up handler, this listener does not
                // call finish.
                Intent parentActivityIntent = new Intent(
                        VerificationActivity.this, ChooseLoginActivity.class);
                parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(parentActivityIntent);
            }
        };

        View.OnClickListener withoutLogginClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                continueWithoutLoggin(null);
            }
        };

        layout.findViewById(R.id.dialogButtonResendLink).setOnClickListener(
                resendLinkClickListener);
        layout.findViewById(R.id.dialogButtonEmailBadge).setOnClickListener(
                emailBadgeClickListener);
        layout.findViewById(R.id.dialogButtonGuest).setOnClickListener(
                withoutLogginClickListener);

        // Only the inner dialog of the AttendeeAlertDialog is kept.
        alert = new AttendeeAlertDialog(this, 0, layout,
                R.string.verify_email_incomplete_title,
                R.string.verify_email_incomplete_message, null, 0, 0, 0,
                null, null).dialog;
    }

    /**
     * An empty message is replaced by the generic verification error. The first button only
     * dismisses the dialog, and the second continues as a guest.
     */
    private void displayErrorMessage(String msg) {
        String dialogMessage = null;
        if (TextUtils.isEmpty(msg)) {
            dialogMessage = getString(R.string.error_verify_email_message);
        } else {
            dialogMessage = msg;
        }
        new AttendeeAlertDialog(
                VerificationActivity.this, 0, null,
                R.string.error_verify_email_title, 0,
                dialogMessage, 0, R.string.ok_button,
                R.string.continue_without_loggin_button_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Continue as guest
                continueWithoutLoggin(null);
            }
        });

    }

    @Override
    protected void onStart() {
        // Call easy tracker
        AnalyticUtil.sendScreenView(easyTracker,
                getString(R.string.verify_account_track_screen));

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void dataUpdateDidFinish(final String notificationKey) {
        // Data updates are ignored on this screen.
    }
}

/*
 * Shows one exhibitor's detail screen. It looks up the exhibitor from the "uid" extra and fills
 * the layout from it and from its related products, categories, literature, press releases and
 * videos. From here the user can mark the exhibitor visited, add or remove it from their list,
 * write a note, request contact or request an appointment. Edits are made on the shared
 * ManagedObjectContext entities, flagged dirty and saved, often on a background thread, and some
 * paths also start DataUpdater.runOnce. An appointment request runs as a chain of managed dialogs
 * (date, then time, then duration), and the duration dialog's Save calls setAppointment with the
 * mYear to mMinute fields gathered along the way. Two ProductsSlideAdapter instances page over
 * product cursors of type 1 and type 2; the activity closes those cursors when it replaces the
 * adapters or is destroyed.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dranovio.attendee.models.Appointment;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ExhibitorLiterature;
import com.dranovio.attendee.models.ExhibitorPressRelease;
import com.dranovio.attendee.models.ExhibitorVideo;
import com.dranovio.attendee.models.Exhibitor_Category;
import com.dranovio.attendee.models.Exhibitor_Product;
import com.dranovio.attendee.models.Image;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.models.Note;
import com.dranovio.attendee.models.Product;
import com.dranovio.attendee.models.ProductCategory;
import com.dranovio.attendee.models.Product_Image;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.ui.GothamDatePickerDialog;
import com.dranovio.attendee.ui.GothamTimePickerDialog;
import com.dranovio.attendee.util.AnalyticUtil;
import com.dranovio.attendee.util.UIUtil;
import com.dranovio.attendee.webservices.DataUpdater;
import com.github.droidfu.widgets.WebImageView;

import java.text.Collator;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.NumberPicker;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.TimePicker;

/**
 * Expects a "uid" string extra that matches a stored exhibitor, because almost every method below
 * dereferences exhibitor directly.
 */
public class ExhibitorInfoActivity extends CSAMenuActivity {

	/**
	 * Loaded once in onCreate and changed in place by the visited, contact, list, note and
	 * appointment actions. Those edits reach storage only through ManagedObjectContext.save.
	 */
	private Exhibitor exhibitor;
	private String exhibitorUID;
	/**
	 * Copied from exhibitor.getURL() in populateViews and read later by displayExibitorWebsite, so
	 * the website action uses the value from the latest resume.
	 */
	private String exhibitorURL;
	private String exhibitorName;
	private String exhibitorDescription;
	private EditText noteEditText;
	/**
	 * Reloaded on every populateViews; this class uses only their sizes, for the button labels.
	 */
	private List<ExhibitorLiterature> allLiterature;
	private List<ExhibitorPressRelease> allPressRelease;
	private List<ExhibitorVideo> allVideo;

	/**
	 * Bounds of the appointment window, built in onResume from stored milliseconds. Either one
	 * stays null while no value is stored. Both are handed to the date picker as its limits.
	 */
	private Calendar minCalendar, maxCalendar;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each one builds one step of the
	 * appointment request.
	 */
	static final int TIME_DIALOG_ID = 0;

	static final int DATE_DIALOG_ID = 1;

	static final int DURATION_DIALOG_ID = 2;

	/**
	 * Result extra key under which changesWereMade goes back to the calling activity.
	 */
	private static final String IS_CHANGES_MADE_TO_PROFILE = "changesWereMade";

	/**
	 * Set by the edits that mark the exhibitor or note dirty; reset only in onCreate.
	 */
	private boolean changesWereMade;

	private SharedPreferences settings;

	private boolean myExhibitorsEnabled;

	private boolean appointmentsEnabled;

	/**
	 * mYear through mMinute hold the start of the appointment being requested. onResume seeds them
	 * from the appointment window, then the date and time pickers overwrite them before the
	 * duration step reads them. mMonth is zero-based, like Calendar.MONTH.
	 */
	private int mYear;

	private int mMonth;

	private int mDay;

	private int mHour;

	private int mMinute;

	protected String mDuration;

	/**
	 * Labels for the duration picker. The picker's value 0..3 indexes this array, so value 2 picks
	 * "45". Every entry must parse as an integer, since setAppointment turns the chosen one into
	 * minutes.
	 */
	String[] displayDurations = new String[] { "15", "30", "45", "60" };

	private AlertDialog durationDialog;

	private NumberPicker durationSpinner;

	private boolean isContactMEEnabled;

	private GothamDatePickerDialog datePickerDialog;

	private GothamTimePickerDialog timePickerDialog;

	/**
	 * Second step of the appointment chain: stores the chosen date, then opens the time dialog.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// The first showDialog for this id calls onCreateDialog, which assigns
			// timePickerDialog. The styling lines below depend on that assignment and on the
			// dialog already being shown, so that its buttons exist.
			showDialog(TIME_DIALOG_ID);
			/**
			 * Style the buttons and title of the time picker dialog that was
			 * just opened.
			 * */
			Button pButton = timePickerDialog.getButton(TimePickerDialog.BUTTON_POSITIVE);
			pButton.setBackgroundResource(R.drawable.actionbar_item_background);
			Button nButton = timePickerDialog.getButton(TimePickerDialog.BUTTON_NEGATIVE);
			nButton.setBackgroundResource(R.drawable.actionbar_item_background);
			TextView mTitleView = (TextView) timePickerDialog.findViewById(R.id.alertTitle);
			mTitleView.setTextColor(getResources().getColor(R.color.toolbarBackgroundColor));

			View divider = timePickerDialog.findViewById(R.id.titleDivider);
			divider.setBackgroundColor(getResources().getColor(R.color.toolbarBackgroundColor));
		}
	};

	/**
	 * Third step: stores the chosen time and opens the duration dialog. Creating that dialog in
	 * onCreateDialog is what assigns durationDialog and durationSpinner.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			showDialog(DURATION_DIALOG_ID);

			// Style the buttons and title of the duration dialog.
			Button pButton = durationDialog.getButton(TimePickerDialog.BUTTON_POSITIVE);
			pButton.setBackgroundResource(R.drawable.actionbar_item_background);
			Button nButton = durationDialog.getButton(TimePickerDialog.BUTTON_NEGATIVE);
			nButton.setBackgroundResource(R.drawable.actionbar_item_background);
			TextView mTitleView = (TextView) durationDialog.findViewById(R.id.alertTitle);
			mTitleView.setTextColor(getResources().getColor(R.color.toolbarBackgroundColor));

			View divider = durationDialog.findViewById(R.id.titleDivider);
			divider.setBackgroundColor(getResources().getColor(R.color.toolbarBackgroundColor));

		}
	};

	/**
	 * Shared by both duration buttons; only the positive one builds the appointment, and Cancel
	 * simply lets the dialog close. Time, day, month and year are set on a fresh calendar, while
	 * seconds and milliseconds keep whatever AttendeeCalendar.getNewCalendar returned.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (AlertDialog.BUTTON_POSITIVE == which) {
				// The spinner value is an index: value 1 gives "30".
				mDuration = displayDurations[durationSpinner.getValue()];
				Calendar calendar = AttendeeCalendar.getNewCalendar();
				calendar.set(Calendar.HOUR_OF_DAY, mHour);
				calendar.set(Calendar.MINUTE, mMinute);
				calendar.set(Calendar.DAY_OF_MONTH, mDay);
				calendar.set(Calendar.MONTH, mMonth);
				calendar.set(Calendar.YEAR, mYear);

				setAppointment(calendar);
				// Rebuilds the menu so the appointment item can switch from add to view.
				supportInvalidateOptionsMenu();
			}

		}
	};

	/**
	 * Creates an appointment for this exhibitor that starts at calendar's time and ends mDuration
	 * minutes later. It also adds the exhibitor to the user's list, saves, starts a sync and
	 * closes the screen. When the offline warning is shown, all of this waits until that warning
	 * is dismissed.
	 */
	public void setAppointment(final Calendar calendar) {

		// The warning appears only when offline and the stored "doNotShowNoConnectionMessage" flag
		// is false. In every other case the else branch creates the appointment at once.
		if (!AttendeeApp.isConnected() && !settings.getBoolean("doNotShowNoConnectionMessage", false)) {

			// Display "No connection" message with a 'don't display this
			// again'
			// message check box.
			final SharedPreferences.Editor editor = settings.edit();
			new DoNotShowAgainDialog(this, R.string.no_connection_title, R.string.no_connection_message,
					new DoNotShowAgainDialog.DoNotShowAgainDialogDismissed() {
						// Stores the check box choice first, so a checked box suppresses the
						// warning on later requests.
						public void dialogDismissedWithDoNotShowStatus(boolean doNotShowAgainIsChecked) {
							editor.putBoolean("doNotShowNoConnectionMessage", doNotShowAgainIsChecked);
							editor.commit();

							ManagedObjectContext context = ManagedObjectContext.getInstance();
							Date appointmentDate = calendar.getTime();
							Appointment newAppointment = Appointment.createNewAppointment(context, exhibitor);
							newAppointment.setDateString(AttendeeApp.formatMediumDate(appointmentDate));
							newAppointment.setDateTime(appointmentDate);
							try {

								// format date
								newAppointment.setDateTime(appointmentDate);
								// Replaces the medium-format string set just above with a
								// day-name, month-name, two-digit day and four-digit year form.
								newAppointment.setDateString(DateFormat.format("E, MMM dd, yyyy", appointmentDate)
										.toString());
							} catch (NumberFormatException nfe) {
							}

							try {

								// add duration to start time and set as end
								// date/time
								long milliseconds = appointmentDate.getTime() + Integer.parseInt(mDuration) * 60 * 1000;
								Date date = AttendeeCalendar.getDate(milliseconds);
								// end date/time
								newAppointment.setEndDateTime(date);
							} catch (NumberFormatException nfe) {
								// minute string wasn't a number.
							}
							newAppointment.setStatus(1);
							newAppointment.setLocation(exhibitor.getLocation());
							newAppointment.setType("e");
							newAppointment.setDirty(true);
							// The exhibitor also joins the user's list. "S" is the value
							// addExhibitor writes, and onPrepareOptionsMenu and addToMyExhibitor
							// read any nonempty matchType as listed.
							exhibitor.setMine(true);
							exhibitor.setMatchType("S");
							exhibitor.setDirty(true);
							changesWereMade = true;
							context.save();

							// Save appointment in the background.
							DataUpdater.getInstance().runOnce();
							finish();
						}
					});
		} else {
			// Same steps as the dismissed-warning path, run immediately when online or when the
			// warning is suppressed.
			ManagedObjectContext context = ManagedObjectContext.getInstance();
			Date appointmentDate = calendar.getTime();
			Appointment newAppointment = Appointment.createNewAppointment(context, exhibitor);
			newAppointment.setDateString(AttendeeApp.formatMediumDate(appointmentDate));
			newAppointment.setDateTime(appointmentDate);
			try {

				// format date
				newAppointment.setDateTime(appointmentDate);
				newAppointment.setDateString(DateFormat.format("E, MMM dd, yyyy", appointmentDate).toString());
			} catch (NumberFormatException nfe) {
			}

			try {

				// add duration to start time and set as end date/time
				long milliseconds = appointmentDate.getTime() + Integer.parseInt(mDuration) * 60 * 1000;
				Date date = AttendeeCalendar.getDate(milliseconds);
				// end date/time
				newAppointment.setEndDateTime(date);
			} catch (NumberFormatException nfe) {
				// minute string wasn't a number.
			}

			newAppointment.setStatus(1);
			newAppointment.setLocation(exhibitor.getLocation());
			newAppointment.setType("e");
			newAppointment.setDirty(true);
			exhibitor.setMine(true);
			exhibitor.setMatchType("S");
			exhibitor.setDirty(true);
			context.save();
			DataUpdater.getInstance().runOnce();
			finish();
		}

	}

	/**
	 * Only reads configuration and loads the exhibitor. The views are filled in onResume, which
	 * runs after this and again each time the screen returns.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exhibitor_info);
		// The "Settings" preferences supply the feature flags and the appointment window read
		// throughout the class.
		settings = getSharedPreferences("Settings", 0);
		changesWereMade = false;
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);
		myExhibitorsEnabled = settings.getBoolean("myExhibitorsEnabled", false);
		appointmentsEnabled = settings.getBoolean("appointmentsEnabled", false);
		exhibitorUID = getIntent().getStringExtra("uid");
		// Every later method relies on this lookup having found an exhibitor.
		exhibitor = ManagedObjectContext.getInstance().findExhibitorByUID(exhibitorUID);

	}

	@Override
	protected void onDestroy() {
		// Each adapter owns its cursor; closing them here releases the last pair that
		// populateViews opened.
		super.onDestroy();
		if (mProductSlideAdapter != null)
			mProductSlideAdapter.getCursor().close();
		if (mTrendedProductSlideAdapter != null)
			mTrendedProductSlideAdapter.getCursor().close();
	}

	@Override
	public void onResume() {
		// Refreshes the views, then seeds the appointment start fields so the date picker opens
		// inside the stored appointment window.
		super.onResume();
		populateViews();

		// -1 means "not stored". In that case the matching calendar is left as it was, which is
		// null on the first resume.
		long appointmentStartDate = settings.getLong("appointmentStartDate", -1);
		long appointmentEndDate = settings.getLong("appointmentEndDate", -1);

		Calendar now = AttendeeCalendar.getNewCalendar();

		Date minDate = null;

		if (appointmentStartDate != -1) {
			minDate = AttendeeApp.gmtDateFromAppDate(AttendeeCalendar.getDate(appointmentStartDate));

			minCalendar = AttendeeCalendar.getNewCalendar();
			minCalendar.setTime(minDate);
		}

		if (appointmentEndDate != -1) {
			Date maxDate = AttendeeApp.gmtDateFromAppDate(AttendeeCalendar.getDate(appointmentEndDate));
			maxCalendar = AttendeeCalendar.getNewCalendar();
			maxCalendar.setTime(maxDate);
		}
		// Calendar.before and Calendar.after return false for a null argument. With no stored
		// window, none of these branches run and the m* fields keep their earlier values. When now
		// comes before the window, the start becomes the window's first moment.
		if (now.before(minCalendar)) {
			/*
			 * now date is before the appointment period so set to start date of
			 * appointment.
			 */
			now.setTime(minDate);
			mYear = now.get(Calendar.YEAR);
			mMonth = now.get(Calendar.MONTH);
			mDay = now.get(Calendar.DAY_OF_MONTH);
			mHour = now.get(Calendar.HOUR_OF_DAY);
			mMinute = now.get(Calendar.MINUTE);
		}

		// Inside the window, minCalendar itself is moved to now, so a date picker built afterwards
		// cannot go back before the current moment either.
		if (now.after(minCalendar) && now.before(maxCalendar)) {
			/*
			 * Current Date is between appointment period so set date time to
			 * current date/time.
			 */
			minCalendar.setTime(now.getTime());
			mYear = minCalendar.get(Calendar.YEAR);
			mMonth = minCalendar.get(Calendar.MONTH);
			mDay = minCalendar.get(Calendar.DAY_OF_MONTH);
			mHour = minCalendar.get(Calendar.HOUR_OF_DAY);
			mMinute = minCalendar.get(Calendar.MINUTE);
		}

		// After the window, the start is clamped to the window's last moment.
		if (now.after(maxCalendar)) {
			mYear = maxCalendar.get(Calendar.YEAR);
			mMonth = maxCalendar.get(Calendar.MONTH);
			mDay = maxCalendar.get(Calendar.DAY_OF_MONTH);
			mHour = maxCalendar.get(Calendar.HOUR_OF_DAY);
			mMinute = maxCalendar.get(Calendar.MINUTE);
		}

		// The documents section is hidden when literature is disabled; populateViews also hides
		// the literature button and its separator.
		if (!settings.getBoolean("literatureEnabled", false)) {
			((RelativeLayout) findViewById(R.id._documents_layout)).setVisibility(View.GONE);
		}

	}

	@Override
	public void onPause() {
		if (selectedView != null) {
			selectedView.setBackgroundColor(Color.WHITE);
		}
		super.onPause();
	}

	/**
	 * The nps_ arrows page mviewPager and the whwc_ arrows page mTrendViewPager.
	 */
	ImageButton nps_right_arrow, nps_left_arrow;
	ImageButton whwc_right_arrow, whwc_left_arrow;
	ViewPager mviewPager;
	ViewPager mTrendViewPager;
	/**
	 * Created in populateViews. Each adapter holds an open cursor that has to be closed when the
	 * adapter is replaced, or in onDestroy.
	 */
	ProductsSlideAdapter mProductSlideAdapter;
	ProductsSlideAdapter mTrendedProductSlideAdapter;

	/**
	 * populate views with given data
	 */
	private void populateViews() {
		// Runs on every resume: it re-queries the products, rebinds each section's text and
		// visibility, and attaches the listeners again. Sections with empty data are set to GONE
		// and nothing here sets them back to VISIBLE, so a section hidden on one pass stays hidden
		// on later passes.
		RelativeLayout product_layout = (RelativeLayout) findViewById(R.id.product_layout);
		RelativeLayout whwc_layout = (RelativeLayout) findViewById(R.id.whwc_layout);

		nps_right_arrow = (ImageButton) product_layout.findViewById(R.id.nps_img_right_arrow);
		nps_left_arrow = (ImageButton) product_layout.findViewById(R.id.nps_img_left_arrow);
		whwc_right_arrow = (ImageButton) whwc_layout.findViewById(R.id.whwc_img_right_arrow);

		whwc_left_arrow = (ImageButton) whwc_layout.findViewById(R.id.whwc_img_left_arrow);
		/* Products */
		final Cursor exhibitorProductList = getProductsForExhibitor(exhibitor.getID(), 1);
		final Cursor exhibitorTrendedProductList = getProductsForExhibitor(exhibitor.getID(), 2);

		if (exhibitorProductList != null && exhibitorProductList.getCount() > 0) {
			// Closes the cursor from the previous resume before its adapter is replaced, because
			// each call opens new cursors.
			if (mProductSlideAdapter != null)
				mProductSlideAdapter.getCursor().close();
			mProductSlideAdapter = new ProductsSlideAdapter(this, exhibitorProductList, false);
			mviewPager = (ViewPager) findViewById(R.id.exhibitor_products);
			mviewPager.setAdapter(mProductSlideAdapter);
			// Keeps up to three pages attached on each side of the current one, so nearby product
			// views are not rebuilt while paging.
			mviewPager.setOffscreenPageLimit(3);
			// One product needs no arrows; with more, the listeners below step one page per click.
			if (exhibitorProductList.getCount() == 1) {
				nps_right_arrow.setVisibility(View.GONE);
				nps_left_arrow.setVisibility(View.GONE);
			} else {
				nps_right_arrow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On the last page a click only updates the arrow states and does not
						// move. For example, with 4 products and page 3 showing, right becomes
						// disabled and left enabled.
						if (mviewPager.getCurrentItem() == (exhibitorProductList.getCount() - 1)) {
							nps_right_arrow.setEnabled(false);
							nps_left_arrow.setEnabled(true);
						} else {
							nps_left_arrow.setEnabled(true);
							mviewPager.setCurrentItem(mviewPager.getCurrentItem() + 1);
						}

					}
				});
				nps_left_arrow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (mviewPager.getCurrentItem() == 0) {
							nps_left_arrow.setEnabled(false);
							nps_right_arrow.setEnabled(true);

						} else {
							nps_right_arrow.setEnabled(true);
							mviewPager.setCurrentItem(mviewPager.getCurrentItem() - 1);
						}
					}
				});
			}
			// Keeps the arrows in step with swipes as well as clicks: the first page disables
			// left, and the last page disables right.
			mviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					if (position == 0) {
						nps_left_arrow.setEnabled(false);
						nps_right_arrow.setEnabled(true);
					} else if (position == exhibitorProductList.getCount() - 1) {
						nps_right_arrow.setEnabled(false);
						nps_left_arrow.setEnabled(true);
					} else {
						nps_right_arrow.setEnabled(true);
						nps_left_arrow.setEnabled(true);
					}
				}// onPageSelected

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

			});// mviewpager
		} else {
			// An empty cursor is closed here because no adapter takes ownership of it.
			if (exhibitorProductList != null)
				exhibitorProductList.close();

			product_layout.setVisibility(View.GONE);
		}

		// Same handling as the product pager, applied to the trended list. Here the page-change
		// listener is attached only when there is more than one item.
		if (exhibitorTrendedProductList != null && exhibitorTrendedProductList.getCount() > 0) {
			if (mTrendedProductSlideAdapter != null)
				mTrendedProductSlideAdapter.getCursor().close();
			mTrendedProductSlideAdapter = new ProductsSlideAdapter(this, exhibitorTrendedProductList, true);
			mTrendViewPager = (ViewPager) findViewById(R.id.exhibitor_trended_products);
			mTrendViewPager.setAdapter(mTrendedProductSlideAdapter);
			mTrendViewPager.setOffscreenPageLimit(3);
			if (exhibitorTrendedProductList.getCount() == 1) {
				whwc_right_arrow.setVisibility(View.GONE);
				whwc_left_arrow.setVisibility(View.GONE);
			} else {
				whwc_right_arrow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (mTrendViewPager.getCurrentItem() == (exhibitorTrendedProductList.getCount() - 1)) {
							whwc_right_arrow.setEnabled(false);
							whwc_left_arrow.setEnabled(true);
						} else {
							whwc_left_arrow.setEnabled(true);
							mTrendViewPager.setCurrentItem(mTrendViewPager.getCurrentItem() + 1);
						}

					}
				});
				whwc_left_arrow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (mTrendViewPager.getCurrentItem() == 0) {
							whwc_left_arrow.setEnabled(false);
							whwc_right_arrow.setEnabled(true);
						} else {
							whwc_right_arrow.setEnabled(true);
							mTrendViewPager.setCurrentItem(mTrendViewPager.getCurrentItem() - 1);
						}
					}
				});
				mTrendViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						if (position == 0) {
							whwc_left_arrow.setEnabled(false);
							whwc_right_arrow.setEnabled(true);
						} else if (position == exhibitorTrendedProductList.getCount() - 1) {
							whwc_right_arrow.setEnabled(false);
							whwc_left_arrow.setEnabled(true);
						} else {
							whwc_right_arrow.setEnabled(true);
							whwc_left_arrow.setEnabled(true);
						}
					}// onPageSelected

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
			}
		} else {
			if (exhibitorTrendedProductList != null)
				exhibitorTrendedProductList.close();
			whwc_layout.setVisibility(View.GONE);
		}

		WebImageView webImageView = (WebImageView) findViewById(R.id.exhibitor_logo_image_view);
		// With no image URL the logo view is hidden; otherwise the logo loads from that URL.
		if (TextUtils.isEmpty(exhibitor.getImageURL())) {
			webImageView.setVisibility(View.GONE);
		} else {
			webImageView.setImageUrl(exhibitor.getImageURL());
			webImageView.loadImage();
		}

		TextView exhibitorNameTextView = (TextView) findViewById(R.id.exhibitor_name_text_view);
		if (exhibitor.getName() != null) {
			// Asterisks are stripped, so "*Name*" becomes "Name". When the name is null,
			// exhibitorName keeps its previous value.
			exhibitorName = exhibitor.getName().replace("*", "");
		}
		exhibitorNameTextView.setText(exhibitorName);
		getSupportActionBar().setTitle(exhibitorName);
		getSupportActionBar().setLogo(R.drawable.icon);

		TextView exhibitorLocationTextView = (TextView) findViewById(R.id.exhibitor_id);
		// Label text and location are joined by two spaces.
		exhibitorLocationTextView.setText(getString(R.string.booth_number_label) + "  " + exhibitor.getLocation());
		exhibitorURL = exhibitor.getURL();

		Button viewLiterature = (Button) findViewById(R.id.view_literature_button);
		View viewLiteratureSeparator = (View) findViewById(R.id.black_seperator1);
		Button viewPressRelease = (Button) findViewById(R.id.view_pressrelease_button);
		View viewPressReleaseSeparator = (View) findViewById(R.id.black_seperator2);
		Button viewVideos = (Button) findViewById(R.id.view_video_button);
		// Each feature flag shows or hides its button. The videos button has no separator handled
		// here.
		viewLiterature.setVisibility(settings.getBoolean("literatureEnabled", false) ? View.VISIBLE
				: View.GONE);
		viewPressRelease.setVisibility(settings.getBoolean("pressReleaseEnabled", false) ? View.VISIBLE
				: View.GONE);
		viewVideos.setVisibility(settings.getBoolean("videosEnabled", false) ? View.VISIBLE
				: View.GONE);
		viewLiteratureSeparator.setVisibility(settings
				.getBoolean("literatureEnabled", false) ? View.VISIBLE : View.GONE);
		viewPressReleaseSeparator.setVisibility(settings.getBoolean("pressReleaseEnabled", false) ? View.VISIBLE
				: View.GONE);

		TextView websiteLabel = (TextView) findViewById(R.id.website_label);
		View grayLine1 = (View) findViewById(R.id.grayline1);
		Button websiteButton = (Button) findViewById(R.id.company_website_button);
		TextView callLabel = (TextView) findViewById(R.id.call_company_label);
		View grayLine2 = (View) findViewById(R.id.grayline2);
		Button callButton = (Button) findViewById(R.id.call_company_button);
		TextView emailLabel = (TextView) findViewById(R.id.email_company_label);
		View grayLine3 = (View) findViewById(R.id.grayline3);
		Button emailButton = (Button) findViewById(R.id.email_company_button);

		ImageButton faceBookButton = (ImageButton) findViewById(R.id.exh_facebook_button);
		ImageButton googleButton = (ImageButton) findViewById(R.id.exh_google_button);
		ImageButton twitterButton = (ImageButton) findViewById(R.id.exh_twitter_button);
		ImageButton linkedInButton = (ImageButton) findViewById(R.id.exh_linkedin_button);

		// Each contact row (label, divider and button) is hidden when its value is empty;
		// otherwise the button shows the stored value as it is.
		if (TextUtils.isEmpty(exhibitor.getPhoneNumber())) {
			callLabel.setVisibility(View.GONE);
			grayLine2.setVisibility(View.GONE);
			callButton.setVisibility(View.GONE);
		} else {
			callButton.setText(exhibitor.getPhoneNumber());
		}

		if (TextUtils.isEmpty(exhibitor.getEmail())) {
			emailLabel.setVisibility(View.GONE);
			grayLine3.setVisibility(View.GONE);
			emailButton.setVisibility(View.GONE);
		} else {
			emailButton.setText(exhibitor.getEmail());
		}

		if (TextUtils.isEmpty(exhibitorURL)) {
			websiteLabel.setVisibility(View.GONE);
			grayLine1.setVisibility(View.GONE);
			websiteButton.setVisibility(View.GONE);
		} else {
			websiteButton.setText(exhibitor.getURL());
		}

		// The social buttons are only ever made visible here. The media header and its divider
		// appear when at least one of the four links is present.
		boolean mediaPresent = false;
		if (!TextUtils.isEmpty(exhibitor.getFbLink())) {
			faceBookButton.setVisibility(View.VISIBLE);
			mediaPresent = true;
		}

		if (!TextUtils.isEmpty(exhibitor.getGoogleLink())) {
			googleButton.setVisibility(View.VISIBLE);
			mediaPresent = true;
		}

		if (!TextUtils.isEmpty(exhibitor.getTwitterLink())) {
			twitterButton.setVisibility(View.VISIBLE);
			mediaPresent = true;
		}

		if (!TextUtils.isEmpty(exhibitor.getLnLink())) {
			linkedInButton.setVisibility(View.VISIBLE);
			mediaPresent = true;
		}

		if (mediaPresent) {
			TextView mediaHeader = (TextView) findViewById(R.id.media_company_label);
			View mediaSeparator = (View) findViewById(R.id.grayline4);
			mediaHeader.setVisibility(View.VISIBLE);
			mediaSeparator.setVisibility(View.VISIBLE);

		}

		WebView descriptionWebView = (WebView) findViewById(R.id.company_details_text);
		exhibitorDescription = exhibitor.getDescription();
		// UIUtil.setupWebView renders the description. The font size below is applied even when
		// the view is hidden.
		if (TextUtils.isEmpty(exhibitorDescription)) {
			descriptionWebView.setVisibility(View.GONE);
		} else {
			UIUtil.setupWebView(descriptionWebView, exhibitorDescription, null);
		}
		WebSettings webSettings = descriptionWebView.getSettings();
		webSettings.setDefaultFontSize(13);

		TextView productCategoryTextView = (TextView) findViewById(R.id.company_product_category_text);
		ManagedObjectContext managedObjectContext = ManagedObjectContext.getInstance();
		List<ProductCategory> categories = managedObjectContext.findRelatedEntities(Exhibitor_Category.class,
				exhibitor);

		if (categories.isEmpty()) {
			TextView productCategoryLabel = (TextView) findViewById(R.id.product_category_label);
			productCategoryLabel.setVisibility(View.GONE);
			productCategoryTextView.setVisibility(View.GONE);
		} else {
			// Collator gives a locale-aware order, so "adhesives" comes before "Tools" even though
			// plain char codes would put the uppercase name first. The sorted names are then
			// joined one per line.
			Collections.sort(categories, new Comparator<ProductCategory>() {

				@Override
				public int compare(ProductCategory object1, ProductCategory object2) {
					return Collator.getInstance().compare(object1.getName(), object2.getName());
				}
			});

			StringBuilder categoriesString = new StringBuilder();
			for (ProductCategory category : categories) {
				if (categoriesString.length() > 0)
					categoriesString.append('\n');
				categoriesString.append(category.getName());
			}

			productCategoryTextView.setText(categoriesString);
		}

		TextView companyProfileLabel = (TextView) findViewById(R.id.company_profile_label);
		// The profile header is hidden only when both the categories and the description are
		// absent.
		if (categories.isEmpty() && TextUtils.isEmpty(exhibitorDescription))
			companyProfileLabel.setVisibility(View.GONE);

		// display exhibitor address if available.
		TextView addressLabel = (TextView) findViewById(R.id.address_label);
		TextView addressTextView = (TextView) findViewById(R.id.company_address);
		String address = exhibitor.getFormattedAddress();
		if (TextUtils.isEmpty(address)) {
			addressLabel.setVisibility(View.GONE);
			addressTextView.setVisibility(View.GONE);
		} else {

			addressTextView.setText(address);
		}

		// The counts appear in the button labels, for example the label followed by "  (3)".
		allLiterature = managedObjectContext.findAllLiteratureForExhibitor(exhibitor);
		allPressRelease = managedObjectContext.findAllPressReleaseForExhibitor(exhibitor);
		allVideo = managedObjectContext.findAllVideoForExhibitor(exhibitor);

		Button literatureButton = (Button) findViewById(R.id.view_literature_button);
		literatureButton.setText(getResources().getString(R.string.view_all_literature) + "  ("
				+ allLiterature.size() + ")");
		Button pressReleaseButton = (Button) findViewById(R.id.view_pressrelease_button);
		pressReleaseButton.setText(getResources().getString(R.string.view_all_press_releases) + "  ("
				+ allPressRelease.size() + ")");
		Button videoButton = (Button) findViewById(R.id.view_video_button);
		videoButton.setText(getResources().getString(R.string.view_all_Videos) + "  (" + allVideo.size() + ")");

		CheckBox visitedCheckBox = (CheckBox) findViewById(R.id.visited_checkedTextView);
		boolean qrScanned = false;
		// The box shows as checked when a visited date exists or the match type is "Q", compared
		// case-insensitively.
		if (exhibitor.getMatchType() != null && exhibitor.getMatchType().equalsIgnoreCase("Q")) {
			qrScanned = true;
		}

		if (AttendeeApp.isUserAuthenticated() && myExhibitorsEnabled) {
			visitedCheckBox.setVisibility(View.VISIBLE);
			// setChecked runs before this pass attaches its listener. On the first pass no
			// listener exists, so nothing is saved. On later resumes the listener from the
			// previous pass is still attached and fires if the checked state changes.
			visitedCheckBox.setChecked(exhibitor.getVisited() != null || qrScanned);
			visitedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Checking records today as the visit and also adds the exhibitor to the
					// user's list. Unchecking clears only the date and leaves list membership as
					// it was.
					if (isChecked) {
						exhibitor.setVisited(AttendeeCalendar.getCurrentDate());
						exhibitor.setMine(true);
						exhibitor.setMatchType("S");
						supportInvalidateOptionsMenu();
					} else {
						exhibitor.setVisited(null);

					}

					exhibitor.setDirty(true);
					changesWereMade = true;

					// The save runs off the UI thread and any Throwable from it is discarded; no
					// sync is started here.
					Thread saveInbackground = new Thread(new Runnable() {
						public void run() {
							try {
								ManagedObjectContext managedObjectContext = ManagedObjectContext.getInstance();
								managedObjectContext.save();
							} catch (Throwable t) {
								// should not happen
							}
						}
					});
					saveInbackground.start();

				}
			});

		} else {
			visitedCheckBox.setVisibility(View.GONE);
		}

		TextView contactMETextView = (TextView) findViewById(R.id.contactme_requested_textview);

		// isContactMEEnabled is read from settings here as well as in onPrepareOptionsMenu. The
		// label waits until the exhibitor record is no longer dirty.
		isContactMEEnabled = settings.getBoolean("contactMeEnabled", false);
		if (exhibitor.isContactME() && !exhibitor.isRecordDirty() && isContactMEEnabled && myExhibitorsEnabled) {
			contactMETextView.setVisibility(View.VISIBLE);
			contactMETextView.setText(getString(R.string.contactme_requested_label,
					AttendeeApp.formatStandardDate(exhibitor.getContactMEDate())));
		}

	}

	/**
	 * Display the exhibitor's website in the browser
	 * 
	 * @param websiteButton
	 *            the 'website' button displayed on the activity
	 */
	public void displayExibitorWebsite(View websiteButton) {
		// If no installed app handles the Uri, the failed launch is caught and reported in a
		// toast.
		if (!TextUtils.isEmpty(exhibitorURL)) {
			Uri uri = Uri.parse(exhibitorURL);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "No application can open this link.", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Display the exhibitor's literature
	 */
	public void displayExhibitorLiterature(View literatureButton) {
		Intent intent = new Intent(this, ViewLiteratureActivity.class);
		// The literature screen gets the same uid this screen was opened with.
		intent.putExtra("uid", exhibitorUID);
		startActivity(intent);
	}

	/**
	 * Display the exhibitor's press releases
	 */
	public void displayExhibitorPressRelease(View literatureButton) {
		Intent intent = new Intent(this, ViewPressReleaseActivity.class);
		intent.putExtra("uid", exhibitorUID);
		startActivity(intent);
	}

	/**
	 * Initiates a call to the exhibitor.
	 * 
	 * @param callTextView
	 */
	public void callExhibitor(View callTextView) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		String toDial = "tel:" + exhibitor.getPhoneNumber();
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(toDial));
		startActivity(intent);
	}

	/**
	 * Create an email intent to email a message to the exhibitor
	 * 
	 * @param emailTextView
	 */
	public void emailExhibitor(View emailTextView) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// EXTRA_EMAIL takes an array of addresses, and the chooser lets the user pick a mail app.
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { exhibitor.getEmail() });

		try {
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	public void mediaSelected(View mediaButton) {
		String mediaUrl = null;
		String trackntwk = null, trackaction = null;

		// Only these four ids pick a network. Each branch chooses the analytics network and action
		// strings and the matching link.
		if (mediaButton.getId() == R.id.exh_facebook_button) {
			trackntwk = getString(R.string.facebook_track_network);
			trackaction = getString(R.string.networks_track_post);
			mediaUrl = exhibitor.getFbLink();
		}
		if (mediaButton.getId() == R.id.exh_google_button) {
			trackntwk = getString(R.string.googlePlus_track_network);
			trackaction = getString(R.string.networks_track_post);
			mediaUrl = exhibitor.getGoogleLink();
		}
		if (mediaButton.getId() == R.id.exh_twitter_button) {
			trackntwk = getString(R.string.twitter_track_network);
			trackaction = getString(R.string.twitter_track_tweet);
			mediaUrl = exhibitor.getTwitterLink();
		}
		if (mediaButton.getId() == R.id.exh_linkedin_button) {
			trackntwk = getString(R.string.linkedin_track_network);
			trackaction = getString(R.string.networks_track_post);
			mediaUrl = exhibitor.getLnLink();
		}

		// The tracking event is sent before the link is opened.
		AnalyticUtil.sendSocialTrack(getEasyTracker(), trackntwk, trackaction, mediaUrl);

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl));
		startActivity(i);
	}

	/**
	 * Display maps with location of the exhibitor currently marked.
	 */
	public void locateExhibitor() {
		Intent intent = new Intent(this, MapsActivity.class);
		Bundle intentExtras = new Bundle();
		// The maps screen receives the exhibitor uid under "MAPS_LOCATE_ORG_ID".
		intentExtras.putString("MAPS_LOCATE_ORG_ID", exhibitor.getUID());
		intent.putExtras(intentExtras);
		startActivity(intent);
	}

	/**
	 * Adds a private note to the exhibitor
	 */
	public void addNote() {
		// Builds a one-field dialog prefilled with any existing note; its Save button stores the
		// text through saveNote.
		LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService("layout_inflater");
		View layout = layoutInflaterAndroid.inflate(R.layout.edittext_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setView(layout).setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveNote();

			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Back saves the open note through saveNote; a cancelled one has none.
				noteEditText = null;
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// the Back key or a touch outside cancels too
				noteEditText = null;
			}
		});

		AlertDialog dialog = builder.create();

		// The dialog is shown before getButton is called, because AlertDialog buttons exist only
		// after the dialog is built and shown; the null checks below cover the case where they do
		// not.
		dialog.show();

		// The field comes from the inflated layout and is kept in noteEditText for saveNote to
		// read.
		noteEditText = (EditText) layout.findViewById(R.id.enter_note_edittext);

		// BUTTON1 and BUTTON2 are the positive and negative button ids.
		Button poButton = dialog.getButton(Dialog.BUTTON1);
		if (poButton != null) {
			poButton.setBackgroundResource(R.drawable.actionbar_item_background);
		}
		Button nButton = dialog.getButton(Dialog.BUTTON2);
		if (nButton != null) {
			nButton.setBackgroundResource(R.drawable.actionbar_item_background);
		}

		ManagedObjectContext context = ManagedObjectContext.getInstance();
		List<Note> notes = context.findAllNotesForExibitor(exhibitor);
		// An existing note is appended with a trailing space, so typing continues after it.
		if (!notes.isEmpty()) {
			Note note = Note.getNoteForExhibitor(context, exhibitor);
			noteEditText.append(note.getBody() + " ");
		}

	}

	/**
	 * process event when one of the option items is selected.
	 * 
	 * @param item
	 *            menu item selected
	 * @return always true
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch, including unknown ids, reports the item as handled by returning true.
		switch (item.getItemId()) {
		// Up returns the same result as back but saves no note.
		case android.R.id.home:
			Intent returnIntent = new Intent();
			returnIntent.putExtra(IS_CHANGES_MADE_TO_PROFILE, changesWereMade);
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		// Both list items go to addToMyExhibitor, which decides between add and remove from the
		// exhibitor's match type.
		case R.id.add_exhibitor_menu_item:
			addToMyExhibitor();
			break;
		case R.id.remove_exhibitor_menu_item:
			addToMyExhibitor();
			break;
		case R.id.add_note_menu_item:
			addNote();
			break;

		case R.id.locate_booth_menu_item:
			locateExhibitor();
			break;
		// Both appointment items go to appointmentClick, which decides by whether an active
		// appointment exists.
		case R.id.add_appt_menu_item:
			appointmentClick();
			break;
		case R.id.view_appt_menu_item:
			appointmentClick();
			break;
		case R.id.settings_menu_item: {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			// CLEAR_TOP with NEW_TASK brings an existing instance forward and removes the
			// activities above it.
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(settingsIntent);
			break;

		}
		case R.id.home_menu_item: {
			Intent homeIntent = new Intent(this, DashboardActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
			finish();
			break;
		}

		case R.id.scan_exhibitors_menu_item: {
			Intent scanIntent = new Intent(this, CaptureActivity.class);
			scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			scanIntent.putExtra("HOME_TITLE", item.getTitle());
			// Started for a result with request code 0.
			startActivityForResult(scanIntent, 0);
			break;
		}
		case R.id.icon_help_menu_item: {
			Intent iconHelpIntent = new Intent(this, IconsHelpActivity.class);
			iconHelpIntent.putExtra("resourceId", R.drawable.img_help_exh_details);
			startActivity(iconHelpIntent);
			break;
		}
		case R.id.contact_me_menu_item:
			setContactME();
			break;

		default:
			break;

		}
		return true;

	}

	private void setContactME() {
		// Asks for confirmation first. Yes marks contact as requested with today's date, adds the
		// exhibitor to the list and saves in the background; No just dismisses. The requested
		// label in populateViews appears only once the record is no longer dirty.
		String successMsg = getResources().getString(R.string.request_contactme_message);
		displayAddExhibitorAlertMessage(R.string.contactme_success_message_title, 0, successMsg, 0, R.string.yes_button,
				R.string.no_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						exhibitor.setContactME(true);
						exhibitor.setContactMEDate(AttendeeCalendar.getCurrentDate());
						exhibitor.setMine(true);
						changesWereMade = true;
						exhibitor.setMatchType("S");
						exhibitor.setDirty(true);
						Thread saveInbackground = new Thread(new Runnable() {
							public void run() {
								try {
									ManagedObjectContext managedObjectContext = ManagedObjectContext.getInstance();
									managedObjectContext.save();
								} catch (Throwable t) {
									// should not happen
								}
							}
						});
						saveInbackground.start();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

	}

	private void displayAddExhibitorAlertMessage(int titleID, int messageID, String message,
			int neutralButtonTextID, int positiveButtonTextID, int negativeButtonTextID,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		// Forwards to AttendeeAlertDialog with 0 and null as its two leading arguments, the same
		// way addExhibitor and removeExhibitor call it.
		new AttendeeAlertDialog(this, 0, null, titleID, messageID, message, neutralButtonTextID,
				positiveButtonTextID, negativeButtonTextID, positiveListener, negativeListener);
	}

	private View selectedView;

	/**
	 * Back Button event intercepted by the application. Process is passed
	 * through to the parent class (super).
	 */
	@Override
	public void onBackPressed() {
		// Saves any open note first, then returns changesWereMade. setResult must come before
		// super.onBackPressed, which finishes the activity.
		saveNote();
		Intent returnIntent = new Intent();
		returnIntent.putExtra(IS_CHANGES_MADE_TO_PROFILE, changesWereMade);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	public void saveButtonClicked(View sender) {
		// Saves the note and closes the screen without setting a result.
		saveNote();
		finish();
	}

	public void cancelButtonClicked(View sender) {
		finish();
	}

	private void saveNote() {

		try {
			// With an open note dialog, nonblank trimmed text becomes the note body and adds the
			// exhibitor to the list, while blank text marks the note deleted and clears the
			// exhibitor's note id. When noteEditText is null, reading it throws and the catch ends
			// the method before any note or exhibitor setter runs, so nothing is saved or synced.
			// Exceptions from the context are swallowed the same way.
			ManagedObjectContext context = ManagedObjectContext.getInstance();
			Note note = Note.getNoteForExhibitor(context, exhibitor);

			// "  call back  " is stored as "call back", while "   " counts as blank.
			if (noteEditText.getText().toString() != null && !noteEditText.getText().toString().trim().equals("")) {
				note.setBody(noteEditText.getText().toString().trim());
				note.setRecordDirty(true);
				exhibitor.setMine(true);
				exhibitor.setMatchType("S");
				exhibitor.setNoteDirty(true);
			} else {
				note.setDeleted(true);
				exhibitor.setNoteID(0l);
				exhibitor.setNoteDirty(true);
			}
			// Both branches reach this flag and the save; runOnce then pushes the dirty note.
			changesWereMade = true;
			context.save();
			supportInvalidateOptionsMenu();

			// Sync the changes in the background.
			DataUpdater.getInstance().runOnce();
		} catch (Exception e) {
		}
	}

	/**
	 * Display video intent
	 * 
	 * @param diaplayButton
	 */
	public void displayExhibitorVideo(View diaplayButton) {
		Intent intent = new Intent(this, ViewVideoActivity.class);
		intent.putExtra("uid", exhibitorUID);
		startActivity(intent);
	}

	/**
	 * Appointment icon selected. Either creates an appointment request or view
	 * details of the appointment already requested.
	 */
	public void appointmentClick() {
		// With no active appointment, the three-step request starts with the date dialog; with
		// one, its details screen opens by id.
		Appointment appointment = exhibitor.getActiveAppointment();
		if (appointment == null) {

			// The first showDialog for this id calls onCreateDialog, which assigns
			// datePickerDialog from the current m* fields and window bounds. Later calls reuse
			// that same dialog, so its constructor values are the ones from the first request.
			showDialog(DATE_DIALOG_ID);
			/**
			 * Style the buttons and title of the date picker dialog.
			 * */
			Button pButton = datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
			pButton.setBackgroundResource(R.drawable.actionbar_item_background);
			Button nButton = datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE);
			nButton.setBackgroundResource(R.drawable.actionbar_item_background);
			TextView mTitleView = (TextView) datePickerDialog.findViewById(R.id.alertTitle);
			mTitleView.setTextColor(getResources().getColor(R.color.toolbarBackgroundColor));

			View divider = datePickerDialog.findViewById(R.id.titleDivider);
			divider.setBackgroundColor(getResources().getColor(R.color.toolbarBackgroundColor));
		} else {
			Intent intent = new Intent(this, AppointmentInfoActivity.class);
			intent.putExtra("appointment_id", appointment.getID());
			startActivity(intent);
		}
	}

	/**
	 * user has chosen to either add or remove the exhibitor based on whether
	 * the exhibitor is already in their list or not.
	 */
	public void addToMyExhibitor() {

		// Created on the UI thread, so its messages run there. The background save posts a toast
		// text, and handleMessage shows it and refreshes the menu.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				String toastMessage = msg.getData().getString("toastMessage");
				Toast toast = Toast.makeText(ExhibitorInfoActivity.this, toastMessage, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				supportInvalidateOptionsMenu();
			}
		};

		// A nonempty match type means the exhibitor is already listed, so the action removes it.
		// The analytics label's "(org_id)" placeholder is replaced by the uid or by an unknown
		// marker.
		if (!TextUtils.isEmpty(exhibitor.getMatchType())) {
			// remove exhibitor from your group

			AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category),
					getString(R.string.button_press_action),
					getString(R.string.remove_exhibitor_track_button).replace("(org_id)",
							(exhibitor.getUID() == null) ? " unknown " : exhibitor.getUID()));

			removeExhibitor(handler);
		} else {
			AnalyticUtil.sendClickEventTrack(getEasyTracker(), getString(R.string.ui_event_category),
					getString(R.string.button_press_action),
					getString(R.string.add_exhibitor_track_button).replace("(org_id)",
							(exhibitor.getUID() == null) ? " unknown oegID" : exhibitor.getUID()));

			addExhibitor(handler);
		}
	}

	/**
	 * Shows the menu items that apply to this exhibitor and user.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are only ever made visible here. When their conditions hold, add/remove and
		// add/view appointment each show just one item of their pair.
		super.onPrepareOptionsMenu(menu);

		if (AttendeeApp.isUserAuthenticated() && myExhibitorsEnabled) {
			// An empty match type shows add; any other value shows remove.
			boolean addExhibitor = TextUtils.isEmpty(exhibitor.getMatchType());
			menu.findItem(addExhibitor ? R.id.add_exhibitor_menu_item : R.id.remove_exhibitor_menu_item).setVisible(
					true);

		}

		if (AttendeeApp.isUserAuthenticated() && myExhibitorsEnabled && appointmentsEnabled
				&& exhibitor.getAppointmentsEnabled()) {
			boolean addApp = (exhibitor.getActiveAppointment() == null);
			menu.findItem(addApp ? R.id.add_appt_menu_item : R.id.view_appt_menu_item).setVisible(true);
		}

		menu.findItem(R.id.locate_booth_menu_item).setVisible(true);

		if (AttendeeApp.isUserAuthenticated() && myExhibitorsEnabled) {
			menu.findItem(R.id.add_note_menu_item).setVisible(true);
		}
		if (AttendeeApp.isUserAuthenticated()) {
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		}

		menu.findItem(R.id.home_menu_item).setVisible(true);

		// Contact-me needs all of these: the current date after the stored show start, a purchased
		// lead retrieval flag, no earlier request, a signed-in user and the setting enabled.
		long showStartDate = settings.getLong("showStartDate", -1);

		isContactMEEnabled = settings.getBoolean("contactMeEnabled", false);
		if (AttendeeCalendar.getCurrentDate().after(AttendeeCalendar.getDate(showStartDate))
				&& exhibitor.isPurchasedLeadRetrieval() && !exhibitor.isContactME()
				&& AttendeeApp.isUserAuthenticated() && isContactMEEnabled) {
			menu.findItem(R.id.contact_me_menu_item).setVisible(true);
		}

		// Scanning needs a camera feature, a signed-in user and the list feature.
		if (getPackageManager().hasSystemFeature("android.hardware.camera")
				&& AttendeeApp.isUserAuthenticated() && myExhibitorsEnabled) {
			menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
		}
		menu.findItem(R.id.icon_help_menu_item).setVisible(true);

		return true;

	}

	/**
	 * add exhibitor to user list
	 */
	private void addExhibitor(final Handler handler) {

		// Serves both dialog buttons; only the positive one marks the exhibitor listed. The save
		// runs on a new thread, and the added toast is posted only if that save returns without
		// throwing.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (AlertDialog.BUTTON_POSITIVE == which) {

					exhibitor.setMine(true);
					exhibitor.setMatchType("S");
					exhibitor.setDirty(true);

					changesWereMade = true;

					Thread background = new Thread(new Runnable() {
						public void run() {
							try {
								ManagedObjectContext.getInstance().save();

								Message theMessage = handler.obtainMessage();
								Bundle messageBundle = new Bundle(1);
								messageBundle.putString("toastMessage",
										getString(R.string.toast_exhibitor_added));
								theMessage.setData(messageBundle);
								handler.sendMessage(theMessage);
							} catch (Throwable t) {
								// should not happen
							}
						}
					});
					background.start();
				}
			}
		};
		new AttendeeAlertDialog(this, 0, null, R.string.add_exhibitor_alert_title,
				R.string.add_exhibitor_alert_message, "", 0, R.string.add, R.string.cancel_button_title, listener,
				listener);
	}

	/**
	 * remove exhibitor from user list
	 */
	private void removeExhibitor(final Handler handler) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (AlertDialog.BUTTON_POSITIVE == which) {

					// Setting matchType to "" is what makes the menu and addToMyExhibitor treat
					// the exhibitor as not listed.
					exhibitor.setMine(false);
					exhibitor.setMatchType("");
					exhibitor.setDirty(true);
					changesWereMade = true;

					Thread background = new Thread(new Runnable() {
						public void run() {

							try {

								ManagedObjectContext.getInstance().save();

								Message theMessage = handler.obtainMessage();
								Bundle messageBundle = new Bundle(1);
								messageBundle.putString("toastMessage", getString(R.string.toast_exhibitor_removed));
								theMessage.setData(messageBundle);
								handler.sendMessage(theMessage);
							} catch (Throwable t) {
								// should not happen
							}
						}
					});

					background.start();

				}
			}
		};

		new AttendeeAlertDialog(this, 0, null, R.string.remove_exhibitor_alert_title,
				R.string.remove_exhibitor_alert_message, "", 0, R.string.remove_btn_text, R.string.cancel_button_title,
				listener, listener);

	}

	/**
	 * Finished data updates need no action on this screen.
	 */
	@Override
	public void dataUpdateDidFinish(String notificationKey) {
	}

	/**
	 * formats a phone number in the format: (xxx) xxx-xxxx. Digits beyond the
	 * tenth are appended as an extension: (xxx) xxx-xxxx xN.
	 * 
	 * 
	 * @param phoneNumber
	 *            phone number to format
	 * @return the formatted number if phoneNumber is at least 10 characters
	 *         long, an empty string if it is empty, otherwise the original
	 *         string.
	 */
	private static String formatPhoneNumber(String phoneNumber) {
		// Null or empty input gives "". Ten characters turn "1234567890" into "(123) 456-7890",
		// and more than ten turn "123456789012" into "(123) 456-7890 x12". Shorter input is
		// returned unchanged, and no character is checked for being a digit.
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = "";
		} else {
			int length = phoneNumber.length();
			if (length == 10) {
				phoneNumber = String.format("(%s) %s-%s", phoneNumber.substring(0, 3),
						phoneNumber.substring(3, 6), phoneNumber.substring(6));
			} else if (length > 10) {
				phoneNumber = String.format("(%s) %s-%s x%s", phoneNumber.substring(0, 3),
						phoneNumber.substring(3, 6), phoneNumber.substring(6, 10), phoneNumber.substring(10));
			}
		}

		return phoneNumber;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog dialog = null;

		// showDialog calls this only the first time for each id and reuses the returned dialog
		// afterwards. An unknown id yields null.
		switch (id) {
		case TIME_DIALOG_ID:
			timePickerDialog = new GothamTimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
			dialog = timePickerDialog;
			break;
		case DATE_DIALOG_ID:
			datePickerDialog = new GothamDatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay, minCalendar,
					maxCalendar, "Request Exhibitor Appointment:");
			dialog = datePickerDialog;
			break;

		case DURATION_DIALOG_ID:

			LayoutInflater layoutInflaterDurationsAndroid = (LayoutInflater) getSystemService("layout_inflater");
			View layoutDurations = layoutInflaterDurationsAndroid.inflate(R.layout.duration_number_picker, null);

			AlertDialog.Builder durationsBuilder = new AlertDialog.Builder(this);
			durationsBuilder.setView(layoutDurations);

			// Both buttons share the listener field, and only the positive button acts on it.
			durationsBuilder.setPositiveButton("Save", listener);
			durationsBuilder.setNegativeButton("Cancel", listener);
			durationDialog = durationsBuilder.create();
			durationDialog.setTitle("Duration");

			// The value range 0..3 matches the four displayed labels; the picker's value is an
			// index, not a number of minutes.
			durationSpinner = (NumberPicker) layoutDurations.findViewById(R.id.duration_minutes);
			durationSpinner.setDisplayedValues(displayDurations);
			durationSpinner.setMaxValue(3);
			durationSpinner.setMinValue(0);

			dialog = durationDialog;
			break;
		}
		return dialog;

	}

	@Override
	protected void onStart() {

		// Fills the "(org_id)" and "(name)" placeholders, using " unknown " for null values; the
		// name keeps its asterisks here. Tracking is sent before super.onStart.
		String trackScreen = getString(R.string.exh_detail_track_screen);
		trackScreen = trackScreen.replace("(org_id)", (exhibitor.getUID() == null) ? " unknown " : exhibitor.getUID());

		trackScreen = trackScreen.replace("(name)", (exhibitor.getName() == null) ? " unknown " : exhibitor.getName());

		AnalyticUtil.sendScreenView(getEasyTracker(), trackScreen);
		super.onStart();
	}

	private static final String[] PRODUCT_COLUMNS = { "_id", "uid", "name", "showCode", "desc" };

	private Cursor getProductsForExhibitor(long product_exhibitor_id, int type) {
		// Returns the exhibitor's related products of the given type as a cursor over
		// PRODUCT_COLUMNS, ordered on "name". The filter is an SQL fragment: type 2 gives "type=
		// '2'". SQL and runtime errors are logged and give null, which populateViews treats like
		// an empty list. The caller owns the returned cursor and must close it.
		ManagedObjectContext context = ManagedObjectContext.getInstance();
		Cursor cursors = null;
		String filter = "type= '" + type + "'";

		try {
			cursors = context.queryRelatedEntities(Exhibitor_Product.class, Exhibitor.class, product_exhibitor_id,
					PRODUCT_COLUMNS, filter, "name", true);

		} catch (SQLException se) {
			Log.e("V3", "!!!!!!!!!!!!!!!!SQLException: " + se.getLocalizedMessage());
		} catch (RuntimeException se) {
			se.printStackTrace();
			Log.e("V3", "!!!!!!!!!!!!!!!!RuntimeException: " + se.getLocalizedMessage());
		}

		return cursors;
	}

	private static final String[] IMAGE_COLUMNS = { "_id", "uid", "url", "sequence" };

	public static Image getImageForProduct(long id) {
		// Takes the first related image row ordered on "sequence" and loads that Image entity by
		// its _id. It returns null when the product has no image. The finally block closes the
		// cursor on both returns.
		ManagedObjectContext context = ManagedObjectContext.getInstance();

		Cursor cursor = context.queryRelatedEntities(Product_Image.class, Product.class, id, IMAGE_COLUMNS, null,
				"sequence", true);
		try {
			if (cursor.moveToFirst()) {
				Class c = Image.class;
				int COLUMN_ID = cursor.getColumnIndex("_id");

				return (Image) context.findEntityByID(c, cursor.getLong(COLUMN_ID));
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Pages over a product cursor that it owns. Building a page and handling a click both move
	 * this one cursor, so code must move it to the wanted row before reading. The trended flag
	 * decides which click listener each page gets.
	 */
	public class ProductsSlideAdapter extends PagerAdapter {
		ImageLoader imageLoader = AttendeeApp.getImageLoader();
		boolean trended = false;

		public ProductsSlideAdapter(Activity activity, Cursor product, boolean trend) {
			products = product;
			this.activity = activity;
			trended = trend;
		}

		Activity activity;
		Cursor products;

		public Cursor getCursor() {
			return products;
		}

		@Override
		public int getCount() {
			return products.getCount();

		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {

			LayoutInflater layoutInflaterAndroid = (LayoutInflater) activity.getSystemService("layout_inflater");
			View view = layoutInflaterAndroid.inflate(R.layout.product_list_item, container, false);

			// If the move fails, the inflated view is returned without being attached.
			if (products.moveToPosition(position)) {
				view.findViewById(R.id.header).setVisibility(View.GONE);
				TextView productName = (TextView) view.findViewById(R.id.product_name);
				TextView productDesc = (TextView) view.findViewById(R.id.product_desc);
				productName.setText(Html.fromHtml(products.getString(products.getColumnIndex("name"))));
				productDesc.setText(Html.fromHtml(products.getString(products.getColumnIndex("desc"))));
				// The image lookup runs a query on the UI thread for each page that is built.
				Image productImage = getImageForProduct(products.getLong(products.getColumnIndex("_id")));
				NetworkImageView mImageView = (NetworkImageView) view.findViewById(R.id.productImage);
				if (productImage != null && productImage.url != null) {
					// Every "Full" in the URL becomes "Thumb", so ".../Full/a.jpg" turns into
					// ".../Thumb/a.jpg". The errorloading image shows if the load fails.
					mImageView.setImageUrl(productImage.url.replace("Full", "Thumb"), imageLoader);
					mImageView.setErrorImageResId(R.drawable.errorloading);
				} else {
					mImageView.setImageResource(R.drawable.placeholder);
				}
				if (trended) {
					view.setOnClickListener(new trendedProductListener(position));
				} else {
					view.setOnClickListener(new productListener(position));
				}
				// Pages far from the start may have a position beyond the
				// current child count, so the view is appended.
				container.addView(view);

			}// products.movetopos
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// A removed page is built again by instantiateItem when the user pages back to it.
			container.removeView((View) object);
		}

	}

	/**
	 * Keeps the page position and reads the uid at click time, moving the shared cursor first
	 * because other pages may have moved it since.
	 */
	public class productListener implements OnClickListener {
		int pos;

		productListener(int position) {
			pos = position;
		}

		@Override
		public void onClick(View arg0) {
			if (mProductSlideAdapter != null) {
				if (mProductSlideAdapter.getCursor().moveToPosition(pos)) {

					// Open the product detail screen
					Intent productDetail = new Intent(ExhibitorInfoActivity.this, ProductDetailActivity.class);

					productDetail.putExtra(AttendeeAppConstants.PRODUCT_UID, mProductSlideAdapter.getCursor()
							.getString(mProductSlideAdapter.getCursor().getColumnIndex("uid")));

					startActivity(productDetail);
				}
			}
		}

	}// productListener

	/**
	 * Same as productListener, but it reads from the trended adapter's cursor.
	 */
	public class trendedProductListener implements OnClickListener {
		int pos;

		trendedProductListener(int position) {
			pos = position;
		}

		@Override
		public void onClick(View arg0) {

			if (mTrendedProductSlideAdapter != null) {
				if (mTrendedProductSlideAdapter.getCursor().moveToPosition(pos)) {

					// Open the product detail screen
					Intent productDetail = new Intent(ExhibitorInfoActivity.this, ProductDetailActivity.class);
					productDetail.putExtra(AttendeeAppConstants.PRODUCT_UID, mTrendedProductSlideAdapter.getCursor()
							.getString(mTrendedProductSlideAdapter.getCursor().getColumnIndex("uid")));

					startActivity(productDetail);
				}
			}
		}
	}// trendedProductListener

}

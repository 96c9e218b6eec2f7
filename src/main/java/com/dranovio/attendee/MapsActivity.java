/*
 * Shows one floor map drawn by an OpenGL renderer under a rotating sponsor banner, optionally
 * focused on a single exhibitor's booth. onCreate locks the screen orientation and picks the map,
 * either from the map name extra or, when a booth ID is passed, by searching the BlockDataSource
 * exhibit data. It then builds the GL surface and banner in a vertical layout and shows a progress
 * dialog until the renderer's delegate reports loading finished, which also restores the
 * orientation. Touches on the surface go to a gesture detector (double-tap zoom, tap to open an
 * exhibitor), a scale detector (pinch zoom clamped to renderer limits) and a drag handler that
 * moves the renderer's center. onResume and onPause start and stop the banner rotation along with
 * the GL view, and back or up navigation depends on how many maps exist.
 */
package com.dranovio.attendee;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.FadeInNetworkImageView;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.AttendeeAlertDialog;
import com.dranovio.attendee.ui.MapsGLRenderer;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.ui.helpers.BlockDataSource.ExhibitData;
import com.dranovio.attendee.ui.helpers.MatrixTrackingGL;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL;

import org.holoeverywhere.app.ProgressDialog;

public class MapsActivity extends CSAMenuActivity implements View.OnClickListener {
	/**
	 * Intent extra key for the map to show; read only when no booth ID is passed.
	 */
	public static final String MAP_NAME = "MAPS_MAP_NAME";

	private GestureDetector gestureDetector;
	private TouchSurfaceView glView = null;
	private MapsGLRenderer renderer = null;
	private FadeInNetworkImageView adImageView = null;
	private Runnable bannerUpdater = null;
	private Timer timer;
	/**
	 * Requested orientation from before the loading lock; finishedLoading puts it back.
	 */
	private int prevOrientation;
	private ProgressDialog progressDialog;

	/**
	 * Set from the MAPS_COUNT extra only in map-name mode; in booth mode it stays 0, so up
	 * navigation goes to the dashboard.
	 */
	private int noOfMaps;

	SharedPreferences settings;

	private ScaleGestureDetector mScaleDetector;
	private float mScaleFactor = 1.f;

	/**
	 * "0" means no booth was requested; any other value switches to booth-locate mode, which
	 * changes the title, the renderer constructor and back behaviour.
	 */
	String orgId = "0";
	private String shownMapName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved before the lock below overwrites the requested orientation.
		prevOrientation = this.getRequestedOrientation();
		// Lock the orientation while the map loads
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Reached when the configuration reports neither landscape nor portrait.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		// Read later for the myExhibitorsEnabled flag that controls the scan menu item.
		settings = AttendeeApp.getContext().getSharedPreferences("Settings", 0);

		String mapName = "";

		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("MAPS_LOCATE_ORG_ID")) {
			orgId = extras.getString("MAPS_LOCATE_ORG_ID");
		}

		// In booth mode the booth must appear on some map with a non-empty corner list; otherwise
		// the activity toasts and finishes before any view is built, and the return keeps the rest
		// of onCreate from running.
		if (!orgId.equals("0")) {

			mapName = findMapNameForBooth(orgId);
			int isLoaded = findIsEmptyBooth(orgId);
			if (mapName == null || isLoaded == 0) {
				Toast.makeText(this, R.string.booth_not_found_toast,
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			Exhibitor cuExhibitor = ManagedObjectContext.getInstance()
					.findExhibitorByUID(orgId);
			// The title falls back to the raw ID when no exhibitor, or no exhibitor name, is
			// found.
			if (cuExhibitor != null && cuExhibitor.getName() != null) {
				getSupportActionBar().setTitle(
						"Locate Booth: " + mapName + " - "
								+ cuExhibitor.getName());
			} else {
				getSupportActionBar().setTitle(
						"Locate Booth: " + mapName + " - "
								+ orgId);
			}
		} else {

			mapName = extras.getString(MAP_NAME);

			noOfMaps = extras.getInt("MAPS_COUNT");

			getSupportActionBar().setTitle(mapName);
		}
		// Tap hit-testing in onSingleTapUp only looks at exhibits stored under this name.
		shownMapName = mapName;

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setLogo(R.drawable.icon);

		// The dialog stays up until the renderer delegate dismisses it. Cancelling does nothing
		// extra, and onPause cancels it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getString(R.string.loading_map_message));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(R.style.Holo_ProgressBar_Small);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
            public void onCancel(DialogInterface dialog) {
            }
        });
		progressDialog.show();

		glView = new TouchSurfaceView(this);
		// The renderer receives the MatrixTrackingGL wrapper instead of the raw GL object.
		glView.setGLWrapper(new GLSurfaceView.GLWrapper() {
			@Override
			public GL wrap(GL gl) {
				return new MatrixTrackingGL(gl);
			}
		});

		if (!orgId.equals("0")) {
			renderer = new MapsGLRenderer(this, mapName, orgId);
		} else {
			renderer = new MapsGLRenderer(this, mapName);
		}

		// The renderer calls this delegate when loading is done; dismissing the dialog and
		// restoring prevOrientation ends the orientation lock.
		class MapsRendererDelegateImpl implements
				MapsGLRenderer.MapsRendererDelegate {

			@Override
			public void finishedLoading() {
				progressDialog.dismiss();
				setRequestedOrientation(prevOrientation);
			}

		}

		renderer.setMapsRendererDelegate(new MapsRendererDelegateImpl());

		// The map view has weight 1 and height 0, so the banner gets weight/(1+weight) of the
		// height: 0.15/1.15 ≈ 13% in landscape, 0.10/1.10 ≈ 9% in portrait, and nothing otherwise.
		float adBannerWeight = 0.f;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adBannerWeight = 0.15f;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			adBannerWeight = 0.10f;
		}

		glView.setRenderer(renderer);
		glView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		adImageView = new FadeInNetworkImageView(this);
		adImageView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, adBannerWeight));
		adImageView.setOnClickListener(this);
		adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		adImageView.setBackgroundColor(getResources().getColor(
				R.color.transparent));

		LinearLayout gContainer = new LinearLayout(this);
		gContainer.setOrientation(LinearLayout.VERTICAL);
		// Banner at index 0 sits above the map.
		gContainer.addView(adImageView, 0);
		gContainer.addView(glView, 1);

		setContentView(gContainer);

		gestureDetector = new GestureDetector(getApplicationContext(),
				new GestureListener());
		mScaleDetector = new ScaleGestureDetector(getApplicationContext(),
				new ScaleListener());

		// Seeds the pinch state from the renderer's initial zoom.
		mScaleFactor = renderer.getZoom();

		// The overview map gets a much higher minimum zoom, which also bounds pinch zoom-out.
		if (mapName.equals("OVERVIEW")) {
			renderer.setMinZoom(50.0f);
		}
	}

	/**
	 * Scans every map's exhibit list and returns the first map name with an entry for the ID, in
	 * the key order of the data map. Returns null when no map has it.
	 */
	private String findMapNameForBooth(String uid) {
		Map<String, ArrayList<ExhibitData>> map = BlockDataSource.getInstance()
				.getData();
		ArrayList<String> mapsNames = new ArrayList<String>(map.keySet());

		for (int index = 0; index < mapsNames.size(); index++) {
			String mapName = mapsNames.get(index);
			ArrayList<ExhibitData> data = map.get(mapName);

			for (ExhibitData exhiData : data) {
				if (exhiData.getOrgId().equals(uid))
					return mapName;
			}
		}

		return null;
	}

	/**
	 * Returns the corner count of the first entry for the ID that has any corners, skipping
	 * matching entries with none. Returns 0 when there is no such entry, which onCreate treats as
	 * booth not found.
	 */
	private int findIsEmptyBooth(String uid) {
		Map<String, ArrayList<ExhibitData>> map = BlockDataSource.getInstance()
				.getData();
		ArrayList<String> mapsNames = new ArrayList<String>(map.keySet());

		for (int index = 0; index < mapsNames.size(); index++) {
			String mapName = mapsNames.get(index);
			ArrayList<ExhibitData> data = map.get(mapName);

			for (ExhibitData exhiData : data) {
				if (exhiData.getOrgId().equals(uid) && (exhiData.getCorners().length!=0))
					return exhiData.getCorners().length;
			}
		}

		return 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		// Clears the renderer's drawn flag after the GL view resumes.
		renderer.setDrawn(false);
		updateSponsor();
	}

	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();

		// Dropping the runnable and the timer stops banner rotation; clearing timer lets
		// updateSponsor build a fresh one on the next resume.
		bannerUpdater = null;

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (progressDialog != null)
			progressDialog.cancel();
	}

	/**
	 * With one sponsor the banner is shown once. With several, a timer starts at once and repeats
	 * every banner_rotation_duration, each tick taking the next sponsor. With none, the banner is
	 * hidden and takes no space.
	 */
	private void updateSponsor() {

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
				public void run() {
					// TimerTask runs on the timer's thread, so the view update is posted to the UI
					// thread.
					adImageView.post(bannerUpdater);
				}
			};

			if (SponsorsManager.getInstance().getSponsorCount() > 1) {
				// The null check keeps a second resume-less call from scheduling another timer.
				if (timer == null) {
					timer = new Timer();
					timer.schedule(task, 0, getResources().getInteger(
							R.integer.banner_rotation_duration));
				}
			} else {
				displayBanner();
			}
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the sponsor image from its server location through the app image loader, with the
	 * bundled banner image as the error fallback.
	 */
	private void displayBanner() {
		if (displayedSponsor != null) {
			adImageView.setVisibility(View.VISIBLE);
			adImageView.setImageUrl(displayedSponsor.getServerLocation(),
					AttendeeApp.getImageLoader());
			adImageView.setErrorImage((displayedSponsor.getBannerImage()));
		} else {
			adImageView.setVisibility(View.GONE);
		}
	}

	class TouchSurfaceView extends GLSurfaceView {
		public TouchSurfaceView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent me) {
			// Both detectors see every event before the drag logic below, so taps and pinches are
			// recognised alongside dragging.
			gestureDetector.onTouchEvent(me);
			mScaleDetector.onTouchEvent(me);

			// Masking drops the pointer index so secondary-finger events match the POINTER cases.
			switch (me.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				start.set(me.getX(), me.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger only enters zoom mode when the two fingers are more than 10 px
				// apart. Leaving DRAG mode stops the move handler from panning during a pinch.
				oldDist = spacing(me);
				if (oldDist > 10f) {
					midPoint(mid, me);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (start.x == me.getX() && start.y == me.getY()) {
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends both drag and zoom until the next ACTION_DOWN.
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					// zoom/realZoom is 1/zoom, so panning slows as zoom grows. Example: zoom 2 and
					// a finger moving 40 px right gives start.x - x = -40, so center x rises by
					// 20. The y axis uses the opposite sign.
					float realZoom = renderer.getZoom() * renderer.getZoom();
					renderer.setCenterX(renderer.getCenter().x
							- (start.x - me.getX())
							* (renderer.getZoom() / realZoom));
					renderer.setCenterY(renderer.getCenter().y
							+ (start.y - me.getY())
							* (renderer.getZoom() / realZoom));
					// Resetting start makes each move relative to the previous event.
					start.set(me.getX(), me.getY());
				}
				break;
			}
			// A redraw is requested after every touch event, whatever the mode.
			requestRender();
			return true;
		}
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Adds one zoom step only if the result stays strictly below the maximum. With zoom 4
			// and max 5 nothing changes.
			if (renderer.getZoom() + 1.f < renderer.getMaxZoom())
				renderer.setZoom(renderer.getZoom() + 1.f);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Turns the tap's screen point into map coordinates; only the first two values are
			// used.
			float coord[] = renderer
					.getViewRay(new float[] { e.getX(), e.getY() });

			Map<String, ArrayList<ExhibitData>> map = BlockDataSource
					.getInstance().getData();
			ArrayList<String> mapsNames = new ArrayList<String>(map.keySet());

			for (int index = 0; index < mapsNames.size(); index++) {
				String mapName = mapsNames.get(index);
				if (!mapName.equals(shownMapName)) continue;
				ArrayList<ExhibitData> data = map.get(mapName);

				// The first exhibit rectangle containing the point wins. Its info screen opens
				// only if the exhibitor exists, and the tap is consumed either way.
				for (ExhibitData exhiData : data) {
					if (exhiData.getRect()
							.contains(coord[0], coord[1])) {
						Log.i("V3",
								"<<----Recognised a tap!!! on orgId:"
										+ exhiData.getOrgId());
						Intent exhInfo = new Intent(MapsActivity.this,
								ExhibitorInfoActivity.class);
						exhInfo.putExtra("uid",
								exhiData.getOrgId());

						Exhibitor cuExhibitor = ManagedObjectContext
								.getInstance().findExhibitorByUID(
										exhiData.getOrgId());
						if (cuExhibitor != null) {
							startActivity(exhInfo);
						}
						return true;
					}
				}
			}

			return true;
		}
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// New zoom = current zoom × pinch factor, then clamped. Example: zoom 2, factor 1.5
			// and max 2.5 gives 3, clamped to 2.5.
			mScaleFactor = renderer.getZoom() * detector.getScaleFactor();

			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(renderer.getMinZoom(),
					Math.min(mScaleFactor, renderer.getMaxZoom()));
			renderer.setZoom(mScaleFactor);

			return true;
		}
	}

	 @Override
     protected Dialog onCreateDialog(int id) {
            return super.onCreateDialog(id);
     }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (AttendeeApp.isUserAuthenticated()) {
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		}

		menu.findItem(R.id.home_menu_item).setVisible(true);

		boolean myExhibitorsOn = settings.getBoolean(
				"myExhibitorsEnabled", false);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& myExhibitorsOn && AttendeeApp.isUserAuthenticated()) {
			menu.findItem(R.id.scan_exhibitors_menu_item).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent maps = null;
			// One map or fewer goes to the dashboard, otherwise to the map list. The flags clear
			// activities above the target.
			if (noOfMaps <= 1) {
				maps = new Intent(this, DashboardActivity.class);
			} else {
				maps = new Intent(this, MapsListActivity.class);
			}
			maps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(maps);
			finish();
			break;
		case R.id.settings_menu_item:
			Intent settings = new Intent(this, SettingsActivity.class);
			settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(settings);
			break;
		case R.id.home_menu_item:
			Intent dashboard = new Intent(this, DashboardActivity.class);
			dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dashboard);
			finish();
			break;
		case R.id.scan_exhibitors_menu_item:
			Intent capture = new Intent(this, CaptureActivity.class);
			capture.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			capture.putExtra("HOME_TITLE", item.getTitle());
			// Starts the scanner with request code 0 and passes the item title for its home label.
			startActivityForResult(capture, 0);
			break;
		}
		return true;
	}

	// Touch Events
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist;

	/**
	 * Distance between the first two pointers, e.g. (0,0) and (30,40) gives 50. It is called only
	 * on a second-finger down, so index 1 exists.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the average of the first two pointer positions into point.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void dataUpdateDidFinish(String uid) {

	}

	@Override
	public void onClick(View view) {
		// adType 0 treats the target as a URL opened with ACTION_VIEW; any other type treats it as
		// an exhibitor UID. An empty target or unknown exhibitor shows an error dialog, and no
		// sponsor means nothing happens.
		if (displayedSponsor != null) {
			if (displayedSponsor.getAdType() == 0) {
				if (displayedSponsor.getTarget() != null
						&& displayedSponsor.getTarget().length() > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(displayedSponsor.getTarget()));
					startActivity(intent);
				} else {
					new AttendeeAlertDialog(this,
							0, null,
							R.string.error_sponsor_title,
							R.string.error_sponsor_msg, null,
							R.string.ok_button, 0, 0, null, null);
				}
			} else {
				String sponsorUID = displayedSponsor.getTarget();

				if (ManagedObjectContext.getInstance().findExhibitorByUID(
						sponsorUID) != null) {
					Intent intent = new Intent(this,
							ExhibitorInfoActivity.class);
					intent.putExtra("uid", sponsorUID);
					startActivity(intent);
				} else {
					new AttendeeAlertDialog(this,
							0, null,
							R.string.error_sponsor_title,
							R.string.error_sponsor_msg, null,
							R.string.ok_button, 0, 0, null, null);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In map-name mode back behaves like the up button. In booth mode it just finishes,
		// returning to whatever started the activity.
		if(orgId.equals("0"))
		{
		Intent maps = null;
		if (noOfMaps <= 1) {
			maps = new Intent(this, DashboardActivity.class);
		} else {
			maps = new Intent(this, MapsListActivity.class);
		}
		maps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(maps);
		}
		finish();
	}
}

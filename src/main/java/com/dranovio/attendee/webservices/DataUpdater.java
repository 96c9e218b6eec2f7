/*
 * Runs the app's background data sync: one shared instance starts one polling task per group of
 * web actions, plus a one-off maps download, and keeps the tasks cycling until stopped. Each
 * DataUpdaterTask waits on a worker thread until it is forced or ten minutes have passed. It then
 * runs its service's authenticated actions (only for a signed-in user) followed by its
 * unauthenticated ones, records each action's state in a shared map, and reports each finished
 * action to the registered activity on the UI thread. When a pass ends, the task queues a fresh
 * copy of itself while the updater is still running. run starts the cycle, runOnce forces an
 * immediate pass, and stop lets every task wind down.
 */
package com.dranovio.attendee.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.CSABaseActivity;
import com.dranovio.attendee.DashboardItemsManager;
import com.dranovio.attendee.SettingsManager;
import com.dranovio.attendee.SponsorsManager;
import com.dranovio.attendee.StaticMapsManager;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.util.AsyncTask;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataUpdater {


    /**
     * Created eagerly so every caller of getInstance shares the same running flag, state map and
     * task list.
     */
    private static DataUpdater instance = new DataUpdater();


    public static DataUpdater getInstance() {
        return instance;
    }

    /**
     * Written by run and stop on the caller's thread and read by each task's polling loop on
     * worker threads, hence volatile. Once it is false, waiting tasks leave their loop and
     * finished tasks are not re-queued.
     */
    private volatile boolean running;
    /**
     * Maps each action name to its state and is shared by all tasks and readers; a key with no
     * entry reads as pending through getWebActionState.
     */
    private volatile Map<String, Integer> webActionState = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Activity told about each finished action; while it is null, notifications are dropped.
     */
    private CSABaseActivity delegate;
    /**
     * Holds the tasks that are currently polling or in a pass. Each task adds itself in its
     * constructor and removes itself when doInBackground ends, and every access locks on the list
     * itself.
     */
    private List<DataUpdaterTask> activeWebServices = new ArrayList<DataUpdaterTask>();


    private DataUpdater() {
    }


    /**
     * Starts the cycle at most once per running period, so a second call while running does
     * nothing. Each service task is created with startImmediately set, so its first pass begins
     * without the ten-minute wait.
     */
    public void run() {
        if (!isRunning()) {
            running = true;

            // Show Info
            new DataUpdaterTask(new DataService() {
                @Override
                public String getName() {
                    return "Show Info";
                }

                @Override
                public List<NativeWebAction> getUnauthenticatedWebActions() {
                    List<NativeWebAction> webActions = new ArrayList<NativeWebAction>();

                    webActions.add(new ShowInfoWebAction());

                    return webActions;
                }

                @Override
                public List<NativeWebAction> getAuthenticatedWebActions() {
                    return null;
                }
            }, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Express Barcode
            new DataUpdaterTask(new DataService() {
                @Override
                public String getName() {
                    return "Express Barcode";
                }

                @Override
                public List<NativeWebAction> getUnauthenticatedWebActions() {
                    return null;
                }

                @Override
                public List<NativeWebAction> getAuthenticatedWebActions() {
                    List<NativeWebAction> webActions = new ArrayList<NativeWebAction>();

                    webActions.add(new CheckExpressBarCodeWebAction());

                    return webActions;
                }
            }, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The guest messages service fetches the broadcast message list without sign-in, while
            // the Messages service below sends flag changes for a signed-in user and may fetch the
            // same list.
            new DataUpdaterTask(new DataService() {
                @Override
                public String getName() {
                    return "Guest Messages";
                }

                @Override
                public List<NativeWebAction> getUnauthenticatedWebActions() {
                    List<NativeWebAction> webActions = new ArrayList<NativeWebAction>();

                    BroadcastMessageListWebAction msgWebAction = new BroadcastMessageListWebAction();
                    webActions.add(msgWebAction);

                    return webActions;
                }

                @Override
                public List<NativeWebAction> getAuthenticatedWebActions() {
                    return null;
                }
            }, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            new DataUpdaterTask(new DataService() {
                @Override
                public String getName() {
                    return "Messages";
                }

                @Override
                public List<NativeWebAction> getUnauthenticatedWebActions() {
                    return null;
                }

                @Override
                public List<NativeWebAction> getAuthenticatedWebActions() {
                    List<NativeWebAction> webActions = new ArrayList<NativeWebAction>();

                    BroadcastMessageListWebAction msgWebAction = new BroadcastMessageListWebAction();
                    // The preference key is this class's fully qualified name plus _lastUpdateId,
                    // read from the same Settings preferences file that the maps etag uses.
                    final String name = msgWebAction.getClass().getName();
                    SharedPreferences settings = AttendeeApp.getContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
                    // The flag-setting action is always queued, and it is queued ahead of the
                    // message list, so it runs first in the pass.
                    webActions.add(SetBroadcastMessageFlagsWebAction.createFromContext(ManagedObjectContext.getInstance()));
                    // only fetch the full message list if it has never been fetched
                    if(TextUtils.isEmpty(settings.getString(name + "_lastUpdateId", null)))
                    {
                        webActions.add(msgWebAction);
                    }

                    return webActions;
                }
            }, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Exhibitors, Sessions, Speakers, Appointments
            new DataUpdaterTask(new DataService() {
                @Override
                public String getName() {
                    return "Exhibitors, Sessions, Speakers, and Appointments";
                }

                @Override
                public List<NativeWebAction> getUnauthenticatedWebActions() {
                    // ProductListWebAction is included only when NPS is enabled; the other five
                    // actions run in the listed order on every pass.
                    List<NativeWebAction> webActions = new ArrayList<NativeWebAction>();

                    webActions.add(new ExhibitorCategoriesWebAction());
                    webActions.add(new ExhibitorListWebAction());
                    if (AttendeeApp.isNPSEnabled()) {
                        webActions.add(new ProductListWebAction());
                    }
                    webActions.add(new SessionListWebAction());
                    webActions.add(new SpeakerListWebAction());
                    webActions.add(new SessionFiltersWebAction());

                    return webActions;
                }

                @Override
                public List<NativeWebAction> getAuthenticatedWebActions() {
                    // This list runs only when the user is authenticated, and the contact-me
                    // actions at its start and end are added only when that feature is enabled.
                    List<NativeWebAction> webActions = new ArrayList<NativeWebAction>();

                    // Only set if contactme is enabled.
                    if (AttendeeApp.isContactMEEnabled()) {
                        webActions.add(new SetExhibitorContactMEFlagsWebAction());
                    }

                    // now get the data
                    webActions.add(new ExhibitorFlagsWebAction());
                    webActions.add(new SetExhibitorFlagsWebAction());
                    webActions.add(new ExhibitorNotesWebAction());
                    webActions.add(new SetExhibitorNotesWebAction());
                    webActions.add(new ExhibitorVisitsWebAction());

                    webActions.add(new SessionFlagsWebAction());


                    StringBuilder urlBuilder = new StringBuilder();


                    // Queued ahead of AppointmentsWebAction, so within a pass the appointment
                    // changes are sent before appointments are fetched, since actions run one
                    // after another on a single thread.
                    webActions.add(SetAppointmentsWebAction.createFromContext(ManagedObjectContext.getInstance()));

                    AppointmentsWebAction apptWebAction = new AppointmentsWebAction();
                    webActions.add(apptWebAction);

                    if (AttendeeApp.isContactMEEnabled()) {
                        webActions.add(new ExhibitorLeadRetrievalFlagsWebAction());
                        webActions.add(new ExhibitorContactMEFlagsWebAction());
                    }

                    return webActions;
                }
            }, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);



            // Show Maps
            URI url = SettingsManager.getInstance().getMapsURL();

            // The stored MAP_ETAG is passed to MapsWebAction and is empty when none is saved. The
            // download runs on the serial executor, and only when the maps URL has a non-empty
            // host.
            SharedPreferences settings = AttendeeApp.getContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
            String mapEtag = settings.getString("MAP_ETAG", "");
            if (url != null && url.getHost() != null && !url.getHost().equals(""))
                new MapsWebAction().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mapEtag);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns NativeWebAction.STATE_PENDING for a key that was never set, or that was cleared when
     * a task began a pass.
     */
    public int getWebActionState(String key) {
        Integer state = webActionState.get(key);
        return state != null ? state.intValue() : NativeWebAction.STATE_PENDING;
    }

    public void setWebActionState(String key, Integer state) {
        webActionState.put(key, state);
    }

    /**
     * Sets forceUpdate on every task still in the list, so each one starts a pass within its next
     * 100 ms poll. It then refreshes the maps and managers that have already run once. A task that
     * is already mid-pass carries the flag into its replacement, which then starts at once.
     */
    public void runOnce() {
        Log.d("DataUpdater", "runOnce");
        synchronized (activeWebServices) {
            for (DataUpdaterTask dataUpdaterTask : activeWebServices) {
                dataUpdaterTask.runOnce();
            }
        }
        callWebActionsThatShouldRunOnForceUpdate();
    }

    /**
     * Only clears the flag. Tasks waiting in their loop return false within about 100 ms, passes
     * already under way finish their actions, and no task is re-queued afterwards.
     */
    public void stop() {
        running = false;
    }

    public void setDelegate(CSABaseActivity delegate) {
        this.delegate = delegate;
    }


    /**
     * Each refresh runs only if that component has executed before, so nothing here triggers a
     * first load. Here the maps download is started with execute rather than on the serial
     * executor that run uses.
     */
    public void callWebActionsThatShouldRunOnForceUpdate() {
        if (MapsWebAction.hasExecuted()) {
            URI url = SettingsManager.getInstance().getMapsURL();
            SharedPreferences settings = AttendeeApp.getContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
            String mapEtag = settings.getString("MAP_ETAG", "");
            if (url != null && url.getHost() != null && !url.getHost().equals(""))
                new MapsWebAction().execute(mapEtag);
        }

        if (DashboardItemsManager.hasExecuted()) {
            DashboardItemsManager.getInstance().initialize();
        }

        if (SponsorsManager.hasExecuted()) {
            SponsorsManager.getInstance().initialize();
        }

        if (StaticMapsManager.hasExecuted()) {
            StaticMapsManager.getInstance().initialize();
        }
    }

    /**
     * Supplies one named group of actions. Either list may be null, which the task treats as
     * nothing to run. The lists are rebuilt on each call, so every pass gets new action objects.
     */
    private interface DataService {
        String getName();
        List<NativeWebAction> getUnauthenticatedWebActions();
        List<NativeWebAction> getAuthenticatedWebActions();
    }

    private class DataUpdaterTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
         */
        private static final long UPDATE_INTERVAL = 1000 * 60 * 10;

        private final DataService service;
        private final boolean repeats;
        private volatile boolean forceUpdate;
        /**
         * Time the last pass ended. A task created with startImmediately false stamps it with its
         * creation time, so its first scheduled pass comes ten minutes later.
         */
        private long lastUpdate;

        /**
         * With startImmediately true, lastUpdate stays 0, so both the forced check and the
         * interval check hold on the first poll. The repeats flag only matters in onPostExecute.
         */
        public DataUpdaterTask(DataService service, boolean startImmediately, boolean repeats) {
            this.service = service;
            this.repeats = repeats;
            if (startImmediately) {
                forceUpdate = true;
            } else {
                lastUpdate = System.currentTimeMillis();
            }
            synchronized (activeWebServices) {
                activeWebServices.add(this);
            }
        }

        /**
         * Only raises the flag; the polling loop in doInBackground picks it up.
         */
        public void runOnce() {
            Log.d(service.getName(), "runOnce");
            forceUpdate = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(service.getName(), "processing...");
            ManagedObjectContext context = ManagedObjectContext.getInstance();
            try {
                while(running) {
                    if (forceUpdate || System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL) {

                        // The flag is cleared before the pass starts, so a runOnce arriving during
                        // the pass leaves it set, and onPostExecute hands it to the replacement.
                        if(forceUpdate) {
                            Log.d(service.getName(), "executing forced update");
                            forceUpdate = false;
                        } else {
                            Log.d(service.getName(), "executing scheduled update");
                        }

                        boolean success = true;
                        // The map is shared, so this also clears states recorded by other
                        // services' tasks.
                        webActionState.clear();
                        context.openBackend();


                        // The &= operator does not short-circuit, so every action still runs after
                        // an earlier failure, and the pass reports false if any action failed.
                        if (AttendeeApp.isUserAuthenticated()) {
                            success &= callAuthenticatedWebActions();
                        }
                        success &= callUnauthenticatedWebActions();

                        context.closeBackend();
                        lastUpdate = System.currentTimeMillis();
                        return success;
                    } else {
                        try {
                            // An interrupt is only logged; the loop keeps polling while running is
                            // true.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Log.d(service.getName(), "InterruptedException");
                        }
                    }
                }
            } finally {
                synchronized (activeWebServices) {
                    activeWebServices.remove(this);
                }
            }
            return false;

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The single published value is the action name passed by executeWebAction.
            String key = progress[0];
            sendNotification(key);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // While running, a non-repeating service is re-queued until a pass succeeds; a
            // repeating one is always re-queued. The replacement starts immediately only if runOnce was called
            // during this pass.
            if (result && !repeats) {
                Log.d(service.getName(), "finished");
            } else if (running) {
                Log.d(service.getName(), "queued");
                new DataUpdaterTask(service, forceUpdate, repeats).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            super.onPostExecute(result);
        }

        /**
         * Runs on the UI thread through onProgressUpdate and reads the delegate at call time, so a
         * delegate set later still receives later notifications.
         */
        private void sendNotification(String key) {
            if (delegate != null) {
                delegate.dataUpdateDidFinish(key);
            }
        }

        /**
         * A null list from the service counts as success with nothing run.
         */
        private boolean callAuthenticatedWebActions() {
            Log.d(service.getName(), "calling authenticated web actions...");
            boolean successful = true;
            List<NativeWebAction> webActions = service.getAuthenticatedWebActions();
            if (webActions != null) {
                for (NativeWebAction webAction : webActions) {
                    successful &= executeWebAction(webAction);
                }
            }
            return successful;
        }

        /**
         * Follows the same rules as the authenticated list; each action's full URL is logged after
         * it runs.
         */
        private boolean callUnauthenticatedWebActions() {
            Log.d(service.getName(), "calling unauthenticated web actions...");
            boolean successful = true;
            List<NativeWebAction> webActions = service.getUnauthenticatedWebActions();
            if (webActions != null) {
                for (NativeWebAction webAction : webActions) {

                    successful &= executeWebAction(webAction);
                    Log.d(service.getName(), "***Exhibitor List:" + webAction.getFullURL());

                }
            }
            return successful;
        }

        /**
         * Marks the action as updating, runs it synchronously on this worker thread, then records
         * complete or failed from webAction.success(). It then publishes the action name so the UI
         * thread can notify the delegate. The running web-service count is incremented before the
         * action and decremented after it on both outcomes.
         */
        private boolean executeWebAction(NativeWebAction webAction) {
            boolean success;
            String action = webAction.getAction();
            Log.d(service.getName(), action + " started...");
            NativeWebAction.incrementRunningWebservicescount();
            webActionState.put(action, NativeWebAction.STATE_UPDATING);
            webAction.executeInSameThread();
            success = webAction.success();
            if (success) {
                NativeWebAction.decrementRunningWebservicescount();
                Log.d(service.getName(), action + " completed");
                webActionState.put(action, NativeWebAction.STATE_COMPLETE);
            } else {
                NativeWebAction.decrementRunningWebservicescount();
                Log.d(service.getName(), action + " failed");
                webActionState.put(action, NativeWebAction.STATE_FAILED);
            }
            publishProgress(action);
            return success;
        }
    }
}

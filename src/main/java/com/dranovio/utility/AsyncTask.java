package com.dranovio.utility;

/**
 * The app's background task: the platform's AsyncTask (execute, executeOnExecutor,
 * THREAD_POOL_EXECUTOR, SERIAL_EXECUTOR, publishProgress, cancel and the callbacks).
 * execute() runs tasks one at a time on SERIAL_EXECUTOR; long-lived tasks such as DataUpdater's
 * go to THREAD_POOL_EXECUTOR through executeOnExecutor, so they don't hold up the web actions.
 * com.dranovio.attendee.util.AsyncTask is the same class under the app's other package name.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}

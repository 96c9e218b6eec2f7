package com.dranovio.attendee.util;

/**
 * The same task as com.dranovio.utility.AsyncTask, under the name the screens import.
 */
public abstract class AsyncTask<Params, Progress, Result> extends com.dranovio.utility.AsyncTask<Params, Progress, Result> {
}

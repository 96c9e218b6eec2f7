/*
 * Sends a WebAction over HTTP through one static, shared Apache HttpClient, either on the calling
 * thread or in a background task, and hands a parsed JSON reply back to the action.
 * performWebService uses POST when the action has post data and GET otherwise. It stores the HTTP
 * status in the action's code, reads and parses the body, and records connection failures in
 * WebAction's shared exception list. The background task then trims that list to the action's own
 * entries and calls finish(), which notifies the delegate; the foreground path returns without
 * calling finish().
 */
package com.dranovio.webservices;

import android.util.Log;

import com.dranovio.utility.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URI;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JSONWebServiceDAO extends WebServiceDAO {

	/**
	 * Status code set when a 2xx body does not parse as a JSON object; 1 / 100 is 0, so success()
	 * then reports false.
	 */
	public final static int ERROR_INVALID_JSON = 1;
	/**
	 * Built once when the class loads and used by every instance and thread.
	 */
	public static HttpClient httpClient = createHttpClient();

	@Override
	public void sendRequest(WebAction action, boolean runInBackground) {
		// Only the background path reaches finish() and the delegate; the foreground path leaves
		// the outcome in the action's code for the caller to read.
		if (runInBackground) {
			PerformWebServiceInBackgroundTask task = new PerformWebServiceInBackgroundTask();
			task.execute(action);
		} else {
			performWebService(action);
		}
	}

	private static HttpClient createHttpClient() {
		try {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// A thread-safe connection manager lets the one shared client serve requests from
			// several threads at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If any setup step throws, a default client without the UTF-8 and scheme settings
			// above is used instead.
			return new DefaultHttpClient();
		}
	}

	/**
	 * Returns true only when parsed JSON was passed to the action, or when no valid response is
	 * required. A failed connection adds "Type|action" to the shared exception list and leaves the
	 * code 0, so success() reports failure.
	 */
	public boolean performWebService(WebAction action) {
		boolean doesNeedSynch = false;

		Log.i("JSONWebServiceDAO", "@@For action: " + action.getAction());
		HttpResponse response = null;

		URI fullUrl = action.getFullURL();

		HttpUriRequest request = null;
		String s=null; 
		// Report lists can take a long time to generate
		if(action.getAction().contains("ReportsList"))
		{
			// The timeout, 120000 ms or two minutes, is set on the shared client's parameters, so
			// it stays in force for the requests that follow.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 120000);
			httpClient.getParams().setIntParameter("SO_TIMEOUT", 120000);
		}
		// Any post data makes this a POST with a JSON body; an empty map gives a GET that carries
		// only the URL parameters.
		if (action.getPostData().size() > 0) {
			Log.i("JSONWebServiceDAO",
					"@@For action: Im a post call:fullUrl: " + fullUrl);

			HttpPost post = new HttpPost(fullUrl);
			post.setEntity(action.encodePostData());
			request = post;
		} else {

			Log.i("JSONWebServiceDAO",
					"@@For action: Im a get call:fullUrl: " + fullUrl);
			request = new HttpGet(fullUrl);
		}

		// Reset before the call so that a thrown exception leaves 0, which success() treats as
		// failure.
		action.setCode(0);
		// Subclasses are caught before their supertypes: ConnectTimeoutException and
		// ConnectException are IOExceptions, and HttpHostConnectException is a ConnectException,
		// so moving a broader catch earlier would make the later ones unreachable and fail to
		// compile.
		try {
			
			response = httpClient.execute(request);
			

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Log.i("JSONWebServiceDAO", "@@For action: ConnectTimeoutException ");
			WebAction.exceptionArrayList.add("ConnectTimeoutException|" + action.getAction());
			return doesNeedSynch;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.i("JSONWebServiceDAO", "@@For action: ClientProtocolException ");
			WebAction.exceptionArrayList.add("ClientProtocolException|" + action.getAction());
			return doesNeedSynch;
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			Log.i("JSONWebServiceDAO", "@@For action: HttpHostConnectException ");
			WebAction.exceptionArrayList.add("HttpHostConnectException|" + action.getAction());
			return doesNeedSynch;
		} catch (ConnectException e) {
			e.printStackTrace();
			Log.i("JSONWebServiceDAO", "@@For action: ConnectException ");
			WebAction.exceptionArrayList.add("ConnectException|" + action.getAction());
			return doesNeedSynch;
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("JSONWebServiceDAO", "@@For action: IOException ");
			WebAction.exceptionArrayList.add("IOException|" + action.getAction());
			return doesNeedSynch;
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			Log.i("JSONWebServiceDAO", "@@For action: Exception ");
			WebAction.exceptionArrayList.add("Exception|" + action.getAction());
			return doesNeedSynch;
		} 

		HttpEntity data = response.getEntity();

		action.setCode(response.getStatusLine().getStatusCode());

		// With no body, s stays null, so an action that needs a valid response gets false, with
		// the HTTP status left as its code.
		if (data == null) {
			Log.i("JSONWebServiceDAO", "Failed For action: "
					+ action.getAction());

		} else if (action.success()) {
			
			try {
				s = convertToString(data).trim();
				// A trailing semicolon is dropped, so "{...};" parses as "{...}".
				if (s.endsWith(";")) {
					s = s.substring(0, s.length() - 1);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("JSONWebServiceDAO", "<**> Inside IOException2");
				// A failed read returns false at once, with the 2xx status still in the code.
				doesNeedSynch = false;
				
				return doesNeedSynch;
			}
		} else {
			// The body of a non-2xx reply is read to its end, so its connection goes back to the pool.
			try {
				data.consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		

		if (action.getNeedsValidResponse()) {

				if (s != null) {
					// Parse in the response
					JSONObject json = (JSONObject) JSONValue.parse(s);

					// JSONValue.parse returns null for text it cannot parse; a top-level array or
					// another non-object value would instead fail the cast with
					// ClassCastException.
					if (json == null) {

						Log.i("JSONWebServiceDAO",
								"Success for action: " + action.getAction()
										+ " but json is null: ");
						action.setCode(ERROR_INVALID_JSON);
						
						doesNeedSynch = false;

					} else {
						// Keep only the exceptions recorded for this action
						synchronized (WebAction.exceptionArrayList) {
							Iterator<String> iter = WebAction.exceptionArrayList
									.iterator();

							while (iter.hasNext()) {
								String expObj = iter.next();
								// The match is a substring test, so for action "Login" the entries
								// of an action named "LoginStatus" also stay.
								if (!expObj.contains(action.getAction())) {
									iter.remove();
								}
							}
						}

						Log.i("JSONWebServiceDAO",
								"All izz Well!! : " + action.getAction()
										+ " calling setResultsData ");
						action.setResultsData(json);
						doesNeedSynch = true;
					}
				}
		}else{
			// When no valid reply is required, the call counts as done: the code becomes 200
			// whatever status came back, and true is returned. Connection failures have already
			// returned false above.
			doesNeedSynch = true; 
			action.setCode(200);
		}

		return doesNeedSynch;
	}

	/**
	 * Decodes as ISO-8859-1, one char per byte, whatever the response charset. Every line ends in
	 * '\n'. If a read fails partway, the IOException is thrown to the caller.
	 */
	private static String convertToString(HttpEntity data) throws IOException {
		InputStream in = data.getContent();
		long size = data.getContentLength();
		BufferedReader r = null;
		StringBuilder total = null;

		// getContentLength gives a negative value when the length is unknown, and 0 for an empty
		// body; both use the default sizes. A length of 4096 sizes both the reader buffer and the
		// builder to 4096 chars.
		if (size > 0) {
			r = new BufferedReader(new InputStreamReader(in, "8859_1"),
					(int) size);
			total = new StringBuilder((int) size);
		} else {
			r = new BufferedReader(new InputStreamReader(in, "8859_1"));
			total = new StringBuilder();
		}
		String line;
		try {
			while ((line = r.readLine()) != null) {
				total.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// The stream is closed whether the read succeeds or throws; a failure to close is
				// only printed.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return total.toString();
	}

	private class PerformWebServiceInBackgroundTask extends
			AsyncTask<WebAction, Void, WebAction> {
		protected WebAction doInBackground(WebAction... actions) {
			// Only the first action passed to execute is handled.
			WebAction action = actions[0];
			Log.i("JSONDAO", "<<<<<In PerformWebServiceInBackgroundTask");

			performWebService(action);

			return action;
		}

		protected void onPostExecute(WebAction action) {

			// The list is locked while it is iterated, as a synchronized list requires, and only
			// entries that name this action are kept.
			synchronized (WebAction.exceptionArrayList) {

				Iterator<String> iter = WebAction.exceptionArrayList.iterator();

				while (iter.hasNext()) {
					String expObj = iter.next();
					if (!expObj.contains(action.getAction())) {
						iter.remove();
					}
				}
			}
			// This runs on every outcome. After a connection failure the code is 0.
			action.finish(action.getCode());
		}
	}

}

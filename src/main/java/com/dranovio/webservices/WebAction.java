/*
 * Describes one web-service request: a base URI, an action path resolved against it, query
 * parameters, post data sent as a JSON body, and a flag for whether a JSON reply must come back.
 * After the request, code holds the HTTP status, 0 or ERROR_INVALID_JSON, and success() tests it
 * for 2xx. execute() and executeInSameThread() hand the action to a new JSONWebServiceDAO.
 * finish() stores the final code and passes the action to the delegate, if one is set.
 */
package com.dranovio.webservices;

import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import android.net.Uri;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAction {

	private URI baseURL;
	private String action;
	private Map<String, Object> postData;
	private WebActionDelegate delegate;
	private boolean needsValidResponse;
	private int code;
	public static int STATE_PENDING = 0;
	public static int STATE_UPDATING = 1;
	public static int STATE_COMPLETE = 2;
	public static int STATE_FAILED = 3;
	/**
	 * Shared by all actions and their threads, so it is synchronized; iterate it while holding it.
	 * Each entry is "ExceptionType|actionName".
	 */
	public static List<String> exceptionArrayList = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Each key and value is URL-encoded once (UTF-8; a space becomes %20, '+' %2B), so '&', '=' and
	 * '+' in a value arrive as they are. A null value becomes "null", and HashMap order is
	 * unspecified.
	 */
	protected static String keyValueEncode(Map<String, Object> values) {

		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (result.length() > 0) {
				result.append('&');
			}			
			result.append(Uri.encode(entry.getKey()));
			result.append('=');
			result.append(Uri.encode(String.valueOf(entry.getValue())));
		}
		return result.toString();
	}

	/**
	 * Recursively turns collections into JSONArray and maps into JSONObject, keyed by each key's
	 * toString(), so a null key throws NullPointerException. Other values, nested ones included,
	 * are returned unchanged; for example a List holding the Map {a=1} becomes [{"a":1}].
	 */
	private static Object jsonEncode(Object value) throws JSONException {

		if (value instanceof Collection<?>) {
			JSONArray jsonArray = new JSONArray();
			for (Object object : (Collection<?>) value) {
				jsonArray.put(jsonEncode(object));
			}
			return jsonArray; 
		} else if (value instanceof Map<?, ?>) {
			JSONObject jsonObject = new JSONObject();
			for (Iterator<? extends Map.Entry<?, ?>> iter = ((Map<?, ?>) value)
					.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<?, ?> entry = iter.next();
				jsonObject.put(entry.getKey().toString(),
						jsonEncode(entry.getValue()));
			}
			return jsonObject;
		} else {
			return value;
		}
	}

	public WebAction() {
		// A JSON reply is required unless a caller clears this flag, and both maps start empty, so
		// a fresh action makes a GET.
		setNeedsValidResponse(true);
		parameters = new HashMap<String, Object>();
		setPostData(new HashMap<String, Object>());		
	}
	private Map<String, Object> parameters;

	public URI getFullURL() {

		String query = null;
		if (this.parameters.size() > 0) {
			query = keyValueEncode(this.parameters);
		}

		URI result = null;
		try {

			URI relativeURI = getBaseURL().resolve(getAction());
			// The query is encoded already: it is appended as it is, not quoted again.
			result = new URI(new URI(
					relativeURI.getScheme(),
					relativeURI.getAuthority(),
					relativeURI.getPath(), null, null) + (query == null ? "" : "?" + query));
			
		} catch (URISyntaxException e) {

			// On a bad URI the trace is printed and null is returned.
			e.printStackTrace();
		}
		
		return result;
	}

	public URI getBaseURL() {
		return baseURL;
	}

	protected void setBaseURL(URI baseURL) {
		this.baseURL = baseURL;
	}

	public String getAction() {
		return action;
	}

	protected void setAction(String action) {
		this.action = action;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public Map<String, Object> getPostData() {
		return postData;
	}

	protected void setPostData(Map<String, Object> postData) {
		this.postData = postData;
	}

	public void setDelegate(WebActionDelegate delegate) {
		this.delegate = delegate;
	}

	public boolean getNeedsValidResponse() {
		return needsValidResponse;
	}

	public void setNeedsValidResponse(boolean needsValidResponse) {
		this.needsValidResponse = needsValidResponse;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Does nothing here, so the parsed reply is dropped unless a subclass overrides this method.
	 */
	public void setResultsData(Object results) {
	}

	public HttpEntity encodePostData() {
		try {

			JSONObject jsonObject = new JSONObject();
			for (Iterator<Map.Entry<String, Object>> it = getPostData()
					.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> entry = it.next();
				String name = entry.getKey();
				Object value = entry.getValue();
				jsonObject.put(name, jsonEncode(value));
			}

			StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
			// Replaces the entity's content type with this value, while the body bytes stay UTF-8.
			entity.setContentType("application/jsonrequest");

			return entity;
		
		} catch (JSONException e) {
			// A JSON error returns null without printing a trace.
			return null;
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each call builds a new DAO, but every DAO shares the one static HTTP client.
	 */
	public void execute() {		
		(new JSONWebServiceDAO()).sendRequest(this,true);
	}

	public void executeInSameThread() {		
		(new JSONWebServiceDAO()).sendRequest(this,false);
	}

	/**
	 * The background task calls this with the code that performWebService left; the delegate is
	 * optional.
	 */
	public void finish(int code) {		
		setCode(code);
		if (this.delegate != null)
			this.delegate.actionCompleted(this);
	}

	/*
	 * Among 2XX, 3XX, 4XX and 5XX,Currently considering only 2XX
	 */
	public boolean success() {
		// Integer division by 100: 204 gives 2 and passes, 302 gives 3 and fails, and 0 or 1 give
		// 0 and fail.
		return (getCode() / 100) == 2;
	}
}

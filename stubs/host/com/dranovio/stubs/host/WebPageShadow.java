// Host stand-in for the browser engine behind android.webkit.WebView, which the JVM host
// (Robolectric) lacks: it fetches and draws no page. A Robolectric shadow, registered for the whole
// host in src/test/resources/robolectric.properties (shadows=). After a page load (loadUrl,
// loadData, loadDataWithBaseURL) the view's WebViewClient gets onPageStarted and onPageFinished on
// the main looper, as on a device once the page has loaded; a "javascript:" URL runs in the page
// (getLastEvaluatedJavascript) and loads none. Under wrap_content the view measures to its page's
// content: a page from a URL is one screen tall (its content is not fetched); given data is its
// text without tags, in lines of 20 dp that hold a character per 8 dp of the view's width.
package com.dranovio.stubs.host;

import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class WebPageShadow extends ShadowWebView {
	@RealObject
	private WebView view;
	/** The text of the page given as data, or null for a page from a URL. */
	private String text = "";

	public WebPageShadow() {
		performSuccessfulPageLoadClientCallbacks();
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		if (url.startsWith("javascript:")) {
			evaluateJavascript(url.substring("javascript:".length()), null);
			return;
		}
		text = null;
		super.loadUrl(url, headers);
	}

	@Implementation
	@Override
	protected void loadData(String data, String mimeType, String encoding) {
		text = text(data);
		super.loadData(data, mimeType, encoding);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		text = text(data);
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/** The text of the data without its tags; none when there is no data. */
	private static String text(String data) {
		return data == null ? "" : data.replaceAll("<[^>]*>", "").trim();
	}

	@Implementation
	protected void onMeasure(int widthSpec, int heightSpec) {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		int width = View.MeasureSpec.getSize(widthSpec);
		int content = metrics.heightPixels;
		if (text != null) {
			int perLine = Math.max(1, (int) (width / (8 * metrics.density)));
			content = text.isEmpty() ? 0 : (int) (20 * metrics.density) * ((text.length() + perLine - 1) / perLine);
		}
		ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
				ClassParameter.from(int.class, View.resolveSize(width, widthSpec)),
				ClassParameter.from(int.class, View.resolveSize(content, heightSpec)));
	}
}

package com.dranovio.attendee.util;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranovio.attendee.webservices.NativeWebAction;

/**
 * Small helpers the screens share.
 */
public class UIUtil {

	/** True when the text is one or more digits. */
	public static boolean isNumeric(String text) {
		return text.matches("\\d+");
	}

	/** Keeps the first letter and the domain of an address: "jane@example.com" gives "j***@example.com". */
	public static String maskEmail(String email) {
		int at = email.indexOf('@');
		if (at < 1) {
			return email;
		}
		StringBuilder masked = new StringBuilder(email.substring(0, 1));
		for (int i = 1; i < at; i++) {
			masked.append('*');
		}
		return masked.append(email.substring(at)).toString();
	}

	/** Shows the page at url when one is given, otherwise the html text. */
	public static WebView setupWebView(WebView webView, String html, String url) {
		webView.setWebViewClient(new WebViewClient());
		if (url != null) {
			webView.loadUrl(url);
		} else {
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
		return webView;
	}

	/** True while any web action is running, so the screens show their progress indicator. */
	public static boolean showProgressBar() {
		return NativeWebAction.getRunningWebservicescount() > 0;
	}

	/** Html text with its own links kept and the plain addresses of the mask made links too. */
	public static Spannable linkifyHtml(String html, int linkifyMask) {
		Spanned text = Html.fromHtml(html);
		URLSpan[] htmlLinks = text.getSpans(0, text.length(), URLSpan.class);
		Spannable result = new SpannableString(text);
		Linkify.addLinks(result, linkifyMask);
		for (URLSpan link : htmlLinks) {
			result.setSpan(link, text.getSpanStart(link), text.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}
}

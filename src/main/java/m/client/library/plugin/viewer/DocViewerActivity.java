/*
 * Shows a web page in a full-screen WebView, loading the address from the "url" intent extra after
 * applying the orientation and screen transition named by the "orientation" and "animation"
 * extras. The static helper that reads those two extras is shared with MuPDFActivity, so both
 * viewer screens honour the same intent keys.
 */
package m.client.library.plugin.viewer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 
 * 웹 문서 뷰어 화면 (인텐트의 url 을 WebView 로 띄웁니다)
 * 
 */
public class DocViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view is built; the tests read the requested orientation and pending
		// enter animation that this sets.
		applyOrientationAndAnimation(this);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links that are followed inside this WebView rather than
		// handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * 인텐트의 orientation(portrait, landscape), animation(none, fade, slide) 값을 화면에 적용
	 */
	static void applyOrientationAndAnimation(Activity activity) {
		String orientation = activity.getIntent().getStringExtra("orientation");
		String animation = activity.getIntent().getStringExtra("animation");

		// Matching ignores case; any other value, or a missing extra (null, for which
		// equalsIgnoreCase is false), leaves the current orientation and transition untouched.
		if ("portrait".equalsIgnoreCase(orientation)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if ("landscape".equalsIgnoreCase(orientation)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if ("none".equalsIgnoreCase(animation)) {
			// Zero for both resources turns off the enter and exit animation.
			activity.overridePendingTransition(0, 0);
		} else if ("fade".equalsIgnoreCase(animation)) {
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else if ("slide".equalsIgnoreCase(animation)) {
			activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
}

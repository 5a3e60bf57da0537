/*
 * Runs as a Robolectric test but acts only as the host web screen, so that one plugin method can
 * be tried from the command line. The "call" system property names a public method of
 * WNInterfaceViewer, "args" gives its arguments as a JSON array, and "file" optionally copies a
 * file into the host's files folder first. The test invokes every method that matches by name and
 * argument count, and waits for a visible result. It then prints the return value, the last toast,
 * the last URL loaded into the host WebView (the JavaScript callback) and any started intent with
 * its extras.
 */
package m.client.library.plugin.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * 
 * 호스트 역할만 하는 실행 예제: -Dcall=메소드명 -Dargs='[JSON 문자열 인자들]' [-Dfile=앱 문서로 넣을 파일]
 * 
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerExample {

	/** 호스트의 웹 화면 */
	public static class Host extends AbstractActivity {
		/**
		 * The plugin is handed this WebView, and the URL last loaded into it is read as the
		 * callback; it is non-final so the tests can swap it.
		 */
		WebView webView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			webView = new WebView(this);
			setContentView(webView);
		}
	}

	/** 콜백, 토스트 또는 시작된 화면이 나올 때까지 (최대 10초) 메인 루퍼를 돌리며 기다림 */
	static void await(Host host) throws InterruptedException {
		// 200 rounds with a 50 ms sleep make the time limit. Each idle runs the tasks posted to
		// the main looper, so results that background work posts back become visible. On timeout
		// the method returns without failing, and callers then see nulls.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(host).peekNextStartedActivity() != null || shadowOf(host.webView).getLastLoadedUrl() != null
					|| ShadowToast.getLatestToast() != null) {
				return;
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void run() throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		String file = System.getProperty("file");
		if (file != null) {
			File source = new File(file);
			// Files.copy without options throws if a file of that name is already in the files
			// folder.
			Files.copy(source.toPath(), new File(host.getFilesDir(), source.getName()).toPath());
		}
		// Sends log output, including the plugin's, to standard output.
		ShadowLog.stream = System.out;
		WNInterfaceViewer viewer = new WNInterfaceViewer(host, host.webView);
		// Called before any plugin method, in the same order the host would use.
		viewer.onPluginCreate(host);

		JSONArray args = new JSONArray(System.getProperty("args", "[]"));
		Object[] values = new Object[args.length()];
		for (int i = 0; i < values.length; i++) {
			// Every argument is passed as a String, so only methods whose parameters all take
			// String can be invoked.
			values[i] = args.getString(i);
		}
		Object returned = null;
		for (Method method : WNInterfaceViewer.class.getMethods()) {
			// If several overloads match, each is invoked and returned keeps the last result; if
			// none matches, nothing runs and returned stays null.
			if (method.getName().equals(System.getProperty("call")) && method.getParameterCount() == values.length) {
				returned = method.invoke(viewer, values);
			}
		}
		await(host);

		// This removes the intent from the shadow's queue.
		Intent started = shadowOf(host).getNextStartedActivity();
		System.out.println("returned: " + returned);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("callback: " + shadowOf(host.webView).getLastLoadedUrl());
		System.out.println("started: " + (started == null ? null : started + " " + started.getExtras()));
	}
}

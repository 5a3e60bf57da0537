/*
 * Robolectric tests of WNInterfaceViewer through the ViewerExample host. Each plugin call is
 * checked by its JSON result (status and message), by the intent it starts, and by the javascript:
 * URL loaded into the host WebView as its callback. setUp swaps in a WebView that asserts every
 * loadUrl runs on the main looper, so results from background work must be posted back to it. The
 * download tests serve files from a local HTTP server and rely on ViewerExample.await to let those
 * downloads finish before asserting.
 */
package m.client.library.plugin.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WNInterfaceViewerTest {

	/**
	 * The expected viewer address: the document URL is percent-encoded (":" as %3A, "/" as %2F)
	 * and appended to the embedded gview address.
	 */
	static final String GVIEW = "https://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fexample.com%2Fa.pdf";
	/**
	 * Orientation must be present; a later test shows that dropping it makes the parameters
	 * invalid.
	 */
	static final String GOOGLE_DOCS_JSON = "{\"url\":\"http://example.com/a.pdf\",\"orientation\":\"landscape\",\"animation\":\"fade\"}";

	ViewerExample.Host host;
	WNInterfaceViewer viewer;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(ViewerExample.Host.class).setup().get();
		// 기기의 WebView 처럼 메인 스레드 밖의 호출은 받지 않음
		host.webView = new WebView(host) {
			@Override
			public void loadUrl(String url) {
				// A loadUrl from any other thread fails this assertion, so no callback URL is
				// recorded.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				super.loadUrl(url);
			}
		};
		viewer = new WNInterfaceViewer(host, host.webView);
	}

	static String docOpenJson(String path) {
		// The path is inserted without escaping, so it must not contain quotes.
		return "{\"path\":\"" + path + "\",\"orientation\":\"portrait\",\"animation\":\"none\"}";
	}

	static void assertResult(String status, String message, String result) throws Exception {
		JSONObject json = new JSONObject(result);
		assertEquals(status, json.getString("status"));
		assertEquals(message, json.getString("message"));
	}

	Intent started() {
		// Each call removes the intent it returns, so repeated calls step through the started
		// activities and give null when none is left.
		return shadowOf(host).getNextStartedActivity();
	}

	String callback() {
		return shadowOf(host.webView).getLastLoadedUrl();
	}

	Intent download(String url) throws Exception {
		// With "local" true, the file at the URL is downloaded and handed to another app, as the
		// download tests expect.
		viewer.exWnDocViewer("cb", "{\"url\":\"" + url + "\",\"local\":true}");
		ViewerExample.await(host);
		return started();
	}

	@Test
	public void onPluginCreateLogsVersion() {
		viewer.onPluginCreate(host);
		// The match includes the two spaces and two tabs exactly.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("version  \t\t[ 2.1.1.3 ]")));
	}

	@Test
	public void docOpenStartsPdfScreenOrAnotherApp() throws Exception {
		// A plain relative name is expected to resolve under the host's files folder, where a .pdf
		// opens the built-in PDF screen.
		File pdf = new File(host.getFilesDir(), "report.pdf");
		pdf.createNewFile();
		assertResult("SUCCESS", "", viewer.wn2PluginViewerDocOpen(docOpenJson("report.pdf")));
		Intent intent = started();
		assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(pdf.getPath(), intent.getStringExtra(MuPDFActivity.EXTRA_PDFFILENAME));
		assertEquals("portrait", intent.getStringExtra("orientation"));
		assertEquals("none", intent.getStringExtra("animation"));

		File hwp = new File(Environment.getExternalStorageDirectory(), "a.hwp");
		hwp.createNewFile();
		assertResult("SUCCESS", "SUCCESS", viewer.wn2PluginViewerDocOpen(docOpenJson("file://a.hwp")));
		intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/hwp", intent.getType());
		assertEquals(Uri.fromFile(hwp), intent.getData());
	}

	@Test
	public void docOpenFailsForMissingFileUnsupportedTypeBadJsonOrNoApp() throws Exception {
		new File(host.getFilesDir(), "a.txt").createNewFile();
		new File(host.getFilesDir(), "a.doc").createNewFile();
		// The checks in order: a missing file, an unsupported extension, then JSON without the
		// path key.
		assertResult("FAIL", "File 없음", viewer.wn2PluginViewerDocOpen(docOpenJson("none.pdf")));
		assertResult("FAIL", "지원하지 않는 파일형식입니다.", viewer.wn2PluginViewerDocOpen(docOpenJson("a.txt")));
		assertResult("FAIL", "파라메터가 올바르지 않습니다.", viewer.wn2PluginViewerDocOpen("{\"orientation\":\"portrait\",\"animation\":\"none\"}"));
		// From here Robolectric resolves intents against declared activities, so the view intent
		// for a.doc finds no app and startActivity throws ActivityNotFoundException, which the
		// plugin reports as the no-application message.
		shadowOf(host.getApplication()).checkActivities(true);
		assertResult("FAIL", "해당파일을 실행할 수 있는 어플리케이션이 없습니다.\n파일을 열 수 없습니다.", viewer.wn2PluginViewerDocOpen(docOpenJson("a.doc")));
		// None of the failing calls above leaves a started intent.
		assertNull(started());
	}

	@Test
	public void googleDocsViewerStartsWebScreen() throws Exception {
		// The one-argument form takes the raw URL and reports an empty message; the JSON form
		// reports "SUCCESS".
		assertResult("SUCCESS", "", viewer.wn2PluginViewerDocGview("http://example.com/a.pdf"));
		Intent intent = started();
		assertEquals(DocViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(GVIEW, intent.getStringExtra("url"));

		assertResult("SUCCESS", "SUCCESS", viewer.wn2PluginViewerDocOpenWithGoogleDocsViewer(GOOGLE_DOCS_JSON));
		intent = started();
		assertEquals(GVIEW, intent.getStringExtra("url"));
		assertEquals("landscape", intent.getStringExtra("orientation"));
		assertEquals("fade", intent.getStringExtra("animation"));
	}

	@Test
	public void googleDocsViewerFailsForMalformedUrlOrBadJson() throws Exception {
		// A URL without an http scheme is rejected by both forms.
		assertResult("FAIL", "지원하지 않는 URL 형식입니다.", viewer.wn2PluginViewerDocGview("example.com/a.pdf"));
		assertResult("FAIL", "지원하지 않는 URL 형식입니다.", viewer.wn2PluginViewerDocOpenWithGoogleDocsViewer(GOOGLE_DOCS_JSON.replace("http://", "")));
		assertResult("FAIL", "파라메터가 올바르지 않습니다.", viewer.wn2PluginViewerDocOpenWithGoogleDocsViewer("{\"url\":\"http://example.com/a.pdf\",\"animation\":\"fade\"}"));
		assertNull(started());
	}

	@Test
	public void docViewerShowsGviewAddressWithOrientationAndAnimation() {
		viewer.wn2PluginViewerDocOpenWithGoogleDocsViewer(GOOGLE_DOCS_JSON);
		// The activity is built from the intent the plugin started, so it sees the plugin's
		// extras.
		DocViewerActivity activity = Robolectric.buildActivity(DocViewerActivity.class, started()).setup().get();
		// The content view set by setContentView is the first child of android.R.id.content.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(GVIEW, shadowOf(webView).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(android.R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void exWnDocViewerOpensWebScreenOrDownloadsForAnotherApp() throws Exception {
		// With "local" false, nothing is downloaded and the web screen opens with the gview
		// address.
		viewer.exWnDocViewer("cb", "{\"url\":\"http://example.com/a.pdf\",\"local\":false}");
		assertEquals(GVIEW, started().getStringExtra("url"));

		byte[] body = "%PDF-1.4 viewer".getBytes();
		// Port 0 lets the system pick a free port, which is read back when the base address is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context answers every path that no longer context matches, with status 200 and
		// the body.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The more specific context wins for this path and returns 404 with no body (length -1).
		server.createContext("/missing.pdf", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Any download is expected to be saved as viewFile.pdf under
			// Android/<package>/viewFile on external storage, whatever the name in the URL; the
			// canonical form is compared.
			File saved = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Android/" + host.getPackageName() + "/viewFile/viewFile.pdf");
			Intent intent = download(base + "report.pdf");
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("application/pdf", intent.getType());
			assertEquals(Uri.fromFile(saved), intent.getData());
			assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
			// A .tiff download is expected to open as image/jpeg.
			assertEquals("image/jpeg", download(base + "scan.tiff").getType());
			// After a 404, no intent is started, and the error callback calls CBExWNViewer
			// whatever callback name was passed.
			assertNull(download(base + "missing.pdf"));
			assertEquals("javascript:CBExWNViewer('파일 다운로드중 Error가  발생 하였습니다.\\n다시 시도하여 주십시요.');", callback());
		} finally {
			// In finally, so a failed assertion does not leave the server bound to its port.
			server.stop(0);
		}
	}

	@Test
	public void exWnDocViewerReportsBadInputUnsupportedTypeOrMissingFile() throws Exception {
		// An unknown extension starts no download and reports through the callback.
		assertNull(download("http://example.com/a.abc"));
		assertEquals("javascript:CBExWNViewer('지원하지 않는 파일형식입니다.');", callback());

		viewer.exWnDocViewer("cb", "{\"url\":\"/none/a.pdf\",\"local\":true}");
		// Idling the main looper runs any callback posted to it before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:CBExWNViewer('File 없음');", callback());

		// Without the "local" key the input is rejected with a toast rather than a callback.
		viewer.exWnDocViewer("cb", "{\"url\":\"http://example.com/a.pdf\"}");
		assertEquals("입력값이 옳바르지 않습니다.", ShadowToast.getTextOfLatestToast());
	}
}

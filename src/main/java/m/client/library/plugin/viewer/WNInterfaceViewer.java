/*
 * Bridges web-page requests to document viewing by parsing JSON argument strings and showing the
 * document in one of three places. Remote URLs go to DocViewerActivity through the docs.google.com
 * gview embed URL, PDF paths go to MuPDFActivity, and other files go to an external app chosen by
 * an ACTION_VIEW intent whose MIME type is guessed from the path. The wn2Plugin* methods return a
 * JSON string with status and message, while exWnDocViewer and its helpers report failures by
 * loading a javascript:CBExWNViewer(...) URL into the WebView, or by a Toast. For a remote URL
 * with local set to true, docLocalViewer downloads the file on a worker thread into a fixed
 * viewFile directory, then passes the saved path to ExDocumentViewer on the UI thread. The
 * progressDialog field is shared between that download flow and progressDialogClear.
 */
package m.client.library.plugin.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 문서 뷰어 Plug-In 클래스
 * 
 */
public class WNInterfaceViewer extends PluginInterface {

	/**
	 * Hands the hosting activity and WebView to PluginInterface; the methods below use them as
	 * callerObject and webView.
	 */
	public WNInterfaceViewer(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);
	}

	/**
	 * Banner text only; onPluginCreate joins and logs these three fields.
	 */
	String version = "version  \t\t[ 2.1.1.3 ]";
	String date = "release_date \t[ 2018.06.20 ]";
	String name = "name\t\t\t[ Plug-In DocViewer ]";

	/**
	 * Writes the three banner fields as one warning log entry, one per line.
	 */
	public void onPluginCreate(Activity activity) {
		Logger.w("==================================\n" + name + "\n" + version + "\n" + date);
	}

	/**
	 * Left empty, so activity results delivered to this plugin are ignored.
	 */
	public void onPluginActivityResult(int requestCode, int resultCode, String intentJsonString) {

	}



	/**
	 * 문서 뷰어
	 * local 값에 따라 로컬 뷰어 또는 구글 문서 뷰어를 띄웁니다.
	 *
	 * @param callBackFuncName 콜백함수명
	 * @param jsonData 인자 값 { url : 'www.naver.com', 'local' : false // viewer 실행 주체 지정 }
	 */
	public void exWnDocViewer(String callBackFuncName, String jsonData) {
		// These defaults never reach the branch below: if either key is missing, getString throws
		// and the method returns after the Toast.
		String url = "";
		String local = "true";
		try {
			JSONObject value = new JSONObject(jsonData);
			url = value.getString("url");
			local = value.getString("local");
		} catch (Exception e) {
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
			return;
		}


		// Compared without regard to case, so "true" or "TRUE" takes the download/local path; any
		// other value, including "false" or a JSON boolean false read as that string, takes the
		// gview path.
		if(local.toUpperCase().equals("TRUE")) {
			docLocalViewer(url, jsonData);

		} else {
			docActViewer(url, jsonData);

		}
	}

	/**
	 * Checks only that url parses as a java.net.URL, then opens DocViewerActivity on the gview
	 * embed URL; the returned JSON always carries status and message keys.
	 */
	public String wn2PluginViewerDocGview(String url){
		JSONObject result = new JSONObject();

		try {
			// The URL object is discarded because building it is the check; a string with no
			// scheme, such as "example/doc.pdf", throws and returns FAIL before any activity
			// starts.
			new URL(url); // URL 형식 검증
		} catch (MalformedURLException e) {
			try {
				result.put("status", "FAIL");
				result.put("message", "지원하지 않는 URL 형식입니다.");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			return result.toString();
		}

		//docs.google.com/gview
		String pdfurl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
		Intent intent = new Intent(webView.getContext(), DocViewerActivity.class);
		// pdfurl holds the original URL escaped by Uri.encode, so its own ? and & stay inside the
		// gview url parameter instead of splitting the query.
		intent.putExtra("url", pdfurl);
		webView.getContext().startActivity(intent);
		try {
			result.put("status", "SUCCESS");
			result.put("message", "");
		}catch(JSONException ex) {
			ex.printStackTrace();
		}
		return result.toString();
	}


	/**
	 * Same flow as wn2PluginViewerDocGview, but url, orientation and animation come from a JSON
	 * object and the latter two are passed as extras; a missing key raises JSONException and
	 * yields the parameter-error FAIL.
	 */
	public String wn2PluginViewerDocOpenWithGoogleDocsViewer(String jsonData){
		Log.d("WNInterfaceViewer", "WNInterfaceViewer wn2PluginViewerDocOpenWithGoogleDocsViewer:: " + jsonData);
		JSONObject result = new JSONObject();

		try {
			JSONObject json = new JSONObject(jsonData);

			String url = json.getString("url");
			String orientation = json.getString("orientation");
			String animation = json.getString("animation");

			// Runs after the keys are read, so a JSON error is reported before a URL format error.
			new URL(url); // URL 형식 검증

			String pdfurl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
			Intent intent = new Intent(webView.getContext(), DocViewerActivity.class);
			intent.putExtra("url", pdfurl);
			intent.putExtra("orientation", orientation);
			intent.putExtra("animation", animation);
			webView.getContext().startActivity(intent);
			result.put("status", "SUCCESS");
			result.put("message", "SUCCESS");
		} catch (JSONException e) {
			try {
				result.put("status", "FAIL");
				result.put("message", "파라메터가 올바르지 않습니다.");
			}catch(JSONException ex) {
				ex.printStackTrace();
			}
			return result.toString();

		} catch (MalformedURLException e) {
			try {
				result.put("status", "FAIL");
				result.put("message", "지원하지 않는 URL 형식입니다.");
			}catch(JSONException ex) {
				ex.printStackTrace();
			}
			return result.toString();
		}
		return result.toString();
	}


	/**
	 * Returns path without its first character when it starts with "/", e.g. "/doc/a.pdf" gives
	 * "doc/a.pdf" and "//a" gives "/a"; null, empty or a path without a leading slash yields "".
	 */
	private String removeStartsFileSeparator(String path){
		String result = "";
		if(path != null && path.startsWith("/")){
			result = path.substring(1);
			removeStartsFileSeparator(result);
		}
		return result;
	}

	/**
	 * Resolves the path key to a file-system path and requires that file, its .enc variant or a
	 * matching asset to exist. It then sends PDFs to MuPDFActivity and other known types to an
	 * external app; orientation and animation are required keys but only the PDF route uses them.
	 */
	public String wn2PluginViewerDocOpen(String jsonData) {
		Log.d("WNInterfaceViewer", "WNInterfaceViewer wn2PluginViewerDocOpen:: " + jsonData);
		JSONObject result = new JSONObject();

		String path = null;
		String orientation = null;
		String animation = null;
		try {
			JSONObject json = new JSONObject(jsonData);

			path = json.getString("path");
			orientation = json.getString("orientation");
			animation = json.getString("animation");

		} catch (JSONException e) {
			try {
				result.put("status", "FAIL");
				result.put("message", "파라메터가 올바르지 않습니다.");
			}catch(JSONException ex) {
				ex.printStackTrace();
			}
			return result.toString();
		}

		String filePath = path;
		if (path.startsWith("file://")) {
			path = path.replace("file://", "");
			filePath = Environment.getExternalStorageDirectory() + "/" + path;
		} else {
			filePath = IOUtils.getRealPath(callerObject, path);
		}


		try {
			String assetPath = "";
			if(filePath.startsWith("file:///android_asset")) {
				assetPath = filePath.substring("file:///android_asset".length());
			}
			assetPath = removeStartsFileSeparator(assetPath);
			// FAIL is returned only when all four candidates are absent; filePath itself, not the
			// .enc or asset form, is what the viewers receive.
			if (!FileUtil.isExistFile(filePath) &&
					!FileUtil.isExistFile(filePath + ".enc") &&
					!FileUtil.isExistAssetsFile(callerObject.getApplicationContext(), assetPath) &&
					!FileUtil.isExistAssetsFile(callerObject.getApplicationContext(), assetPath + ".enc")) {
				result.put("status", "FAIL");
				result.put("message", "File 없음");
				return result.toString();

			} else {
				Uri targetUri = FileUtil.getUri(callerObject, filePath);

				//메시지 창을 통해 실행
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// The type is chosen by substring match on the whole lowercased path, and the
				// first matching branch wins, so "/x.pdf.hwp" is handled as a PDF.
				String compareFilePath = filePath.toLowerCase();

				if (compareFilePath.contains(".pdf")) { //-- a PDF file

					// PDFs skip ACTION_VIEW and targetUri: MuPDFActivity gets the raw filePath and
					// the method returns at once.
					Intent pdfIntent = new Intent(webView.getContext(), MuPDFActivity.class);
					pdfIntent.putExtra(MuPDFActivity.EXTRA_PDFFILENAME, filePath);
					pdfIntent.putExtra("orientation", orientation);
					pdfIntent.putExtra("animation", animation);
					webView.getContext().startActivity(pdfIntent);

					result.put("status", "SUCCESS");
					result.put("message", "");
					return result.toString();

				} else if (compareFilePath.contains(".hwp")) { //-- a HWP file
					intent.setDataAndType(targetUri, "application/hwp");

				} else if (compareFilePath.contains(".png") ||
						compareFilePath.contains(".jpeg") ||
						compareFilePath.contains(".jpg") ||
						compareFilePath.contains(".gif") ||
						compareFilePath.contains(".tiff")) { //-- a JPEG file or others..

					// All listed image extensions share the image/jpeg type.
					intent.setDataAndType(targetUri, "image/jpeg");

				} else if (compareFilePath.contains(".doc") || compareFilePath.contains(".docx")) { //-- a DOC file or DOCX file

					// Because ".docx" contains ".doc", both are caught by the first test; the same
					// holds for xlsx, pptx and html below.
					intent.setDataAndType(targetUri, "application/msword");

				} else if (compareFilePath.contains(".xls") || compareFilePath.contains(".xlsx")) { //-- a XLS or XLSX file

					intent.setDataAndType(targetUri, "application/vnd.ms-excel");

				} else if (compareFilePath.contains(".ppt") || compareFilePath.contains(".pptx")) { //-- a PPT or PPTX file

					intent.setDataAndType(targetUri, "application/vnd.ms-powerpoint");

				} else if (compareFilePath.contains(".htm") || compareFilePath.contains(".html")) { //-- a HTML file
					intent.setDataAndType(targetUri, "text/html");
				} else {
					// Unrecognised extensions return FAIL without starting anything.
					result.put("status", "FAIL");
					result.put("message", "지원하지 않는 파일형식입니다.");
					return result.toString();
				}

				try {
					// When no installed app handles the type, the ActivityNotFoundException
					// becomes a FAIL result.
					callerObject.startActivity(intent);
					result.put("status", "SUCCESS");
					result.put("message", "SUCCESS");
				} catch (ActivityNotFoundException e) {
					result.put("status", "FAIL");
					result.put("message", "해당파일을 실행할 수 있는 어플리케이션이 없습니다.\n파일을 열 수 없습니다.");
					return result.toString();
				}
			}
		} catch (JSONException je){
			// A JSONException from result.put only prints a stack trace, so the result keeps
			// whatever keys were already set.
			je.printStackTrace();
		} catch(Exception e) {
			// Any other failure, for example from FileUtil.getUri, replaces status and message
			// with a generic FAIL.
			e.printStackTrace();
			try {
				result.put("status", "FAIL");
				result.put("message", "파일을 열 수 없습니다.");
			}catch(JSONException ex) {
				ex.printStackTrace();
			}
		}
		return result.toString();
	}






	/**
	 * viewer 진행
	 * @param url
	 */
	public void docActViewer(String url, String jsonData){

		JSONObject json = null;
		try {
			// Parsed only to reject invalid JSON with a Toast; the url argument supplies the
			// document.
			json = new JSONObject(jsonData);
		} catch (Exception e) {
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		// Same gview embed URL as the wn2Plugin methods, with no URL format check and no result
		// value.
		String pdfurl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
		Log.e("TEST", "" + pdfurl);
		Intent intent = new Intent(webView.getContext(), DocViewerActivity.class);
		intent.putExtra("url", pdfurl);
		webView.getContext().startActivity(intent);
	}


	/**
	 * local viewer 진행
	 * @param url
	 */
	public void docLocalViewer(String url, String jsonData){
		JSONObject json = null;
		try {
			json = new JSONObject(jsonData);
		} catch (Exception e) {
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		final String url_name = url;
		PLog.i("docLocalViewer", "url_name => " + url_name);

		// isLocalSchema decides between opening the path directly and downloading it first.
		if (CommonLibUtil.isLocalSchema(url_name)) { //-- local

			ExDocumentViewer(url_name);

		} else { //-- not local

			// Shown before the worker starts; every exit of the worker clears it through
			// callbackOnUiThread or the final runOnUiThread block, and the last two arguments make
			// it indeterminate and cancelable.
			progressDialog = ProgressDialog.show(callerObject, null, "Viewer 준비중...", true, true);
			Thread mThread = new Thread() {
				public void run() {
					String saveFilename = null;
					String downloadPath = null;
					URL fileUrl = null;

					try {
						fileUrl = new URL(url_name);
					} catch (MalformedURLException e) {
						e.printStackTrace();

						//콜백 전송
						StringBuffer sbuff = new StringBuffer();
						sbuff.append("javascript:CBExWNViewer('다운로드 URL이 옳바르지 않습니다.');");
						callbackOnUiThread(sbuff.toString());
						return;
					}

					try {
						// Order matters because the tests use contains: ".docx" is tried before
						// ".doc", so "a.docx" is saved as viewFile.docx; the same applies to
						// xlsx/xls, pptx/ppt, tiff/tif and html/htm.
						String low_Filename = url_name.toLowerCase();

						if (low_Filename.contains(".pdf")) {
							saveFilename = "viewFile.pdf";
						} else if (low_Filename.contains(".hwp")) {
							saveFilename = "viewFile.hwp";
						} else if (low_Filename.contains(".txt")) {
							saveFilename = "viewFile.txt";
						} else if (low_Filename.contains(".docx")) {
							saveFilename = "viewFile.docx";
						} else if (low_Filename.contains(".doc")) {
							saveFilename = "viewFile.doc";
						} else if (low_Filename.contains(".xlsx")) {
							saveFilename = "viewFile.xlsx";
						} else if (low_Filename.contains(".xls")) {
							saveFilename = "viewFile.xls";
						} else if (low_Filename.contains(".pptx")) {
							saveFilename = "viewFile.pptx";
						} else if (low_Filename.contains(".ppt")) {
							saveFilename = "viewFile.ppt";
						} else if (low_Filename.contains(".jpg")) {
							saveFilename = "viewFile.jpg";
						} else if (low_Filename.contains(".jpeg")) {
							saveFilename = "viewFile.jpeg";
						} else if (low_Filename.contains(".gif")) {
							saveFilename = "viewFile.gif";
						} else if (low_Filename.contains(".png")) {
							saveFilename = "viewFile.png";
						} else if (low_Filename.contains(".tiff")) {
							saveFilename = "viewFile.tiff";
						} else if (low_Filename.contains(".tif")) {
							saveFilename = "viewFile.tif";
						} else if (low_Filename.contains(".html")) {
							saveFilename = "viewFile.html";
						} else if (low_Filename.contains(".htm")) {
							saveFilename = "viewFile.htm";
						} else{
							//콜백 전송
							StringBuffer sbuff = new StringBuffer();
							sbuff.append("javascript:CBExWNViewer('지원하지 않는 파일형식입니다.');");
							callbackOnUiThread(sbuff.toString());
							return;
						}

						HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
						conn.setDoInput(true);
						// A 60000 ms connect timeout; getInputStream throws IOException for an
						// HTTP error status, which ends in the download-error callback.
						conn.setConnectTimeout(60000);
						conn.connect();
						InputStream is = conn.getInputStream(); // 다운로드할 파일 입력스트림


						downloadPath = Environment.getExternalStorageDirectory()
								.getCanonicalPath()
						+ File.separator + saveFilename;



						String sdCardPath = Environment.getExternalStorageDirectory()
								.getCanonicalPath();

						// The file ends up at
						// <external>/Android/<package>/viewFile/<saveFilename>, e.g.
						// .../viewFile/viewFile.pdf, so each download of a type replaces the
						// previous one.
						String rootDir = sdCardPath + "/Android/" + callerObject.getPackageName() + "/";
						downloadPath = rootDir + "viewFile"; // <sdcard>/Android/<패키지명>/viewFile

						// Makes every missing directory level before the file is created.
						createDir(downloadPath);

						downloadPath = downloadPath + File.separator + saveFilename;

						File f = new File(downloadPath);
						// An older file of the same name is deleted so that createNewFile can
						// succeed; if it still returns false, nothing is written, but the viewer
						// is launched on the path anyway.
						if (f.exists()) {
							f.delete();
							Logger.i(f.getParentFile().getName() + "  deleted");
						}

						if (f.createNewFile()) {
							byte[] buffer = new byte[BUFF_SIZE];
							BufferedInputStream bis = null;
							BufferedOutputStream bos = null;

							FileOutputStream fos = new FileOutputStream(downloadPath);
							bos = new BufferedOutputStream(fos);
							bis = new BufferedInputStream(is);

							int read = 0;

							while ((read = bis.read(buffer)) != -1) {
								bos.write(buffer, 0, read);
							}
							// Closing bos flushes the buffer and closes fos beneath it.
							bos.close();
						}
					} catch (IOException e) {
						PLog.e("ExtendWNInterface.java", e.toString());
						//콜백 전송
						StringBuffer sbuff = new StringBuffer();
						sbuff.append("javascript:CBExWNViewer('파일 다운로드중 Error가  발생 하였습니다.\\n다시 시도하여 주십시요.');");
						callbackOnUiThread(sbuff.toString());
						return;
					}

					final String viewPath = downloadPath;
					// Back on the UI thread, the dialog is cleared before ExDocumentViewer starts
					// the activity.
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialogClear();
							// 파일 다운로드 이후
							ExDocumentViewer(viewPath);
						}
					});
				}
			};

			mThread.start();
		}
	}

	public void progressDialogClear() {
		// The null check turns repeat calls into no-ops, and nulling the field lets a later
		// download create a new dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * UI 스레드에서 콜백 전송 후 진행 창 닫기
	 */
	void callbackOnUiThread(final String callback) {
		// The worker thread calls this, so loadUrl and the dialog clear are posted to the UI
		// thread.
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(callback);
				progressDialogClear();
			}
		});
	}

	/**
	 * Set when a download starts and cleared by progressDialogClear; starting a second download
	 * before the first ends replaces this reference.
	 */
	ProgressDialog progressDialog;
	/**
	 * Copy buffer size in bytes for the download loop.
	 */
	static final int BUFF_SIZE = 8192;
	/**
	 * 디렉토리 잇는지 확인후 만들기
	 *
	 * @param path
	 */
	public void createDir(String path) {
		String full_temp = "";
		// Rebuilds the path one segment at a time from the root, calling mkdir for each missing
		// level; for an absolute path the leading empty segment gives "/" first.
		String[] pathArray = path.split("/");
		for (int i = 0; i < pathArray.length; i++) {
			String temp = File.separator + pathArray[i];
			full_temp = full_temp + temp;
			File root = new File(full_temp);
			if (!root.exists()) {
				root.mkdir();
			}
		}
	}

	/**
	 * 파일 형식에 맞는 외부 앱으로 문서 열기
	 */
	public void ExDocumentViewer(final String filePath) {
		PLog.i("ExDocumentViewer", "filePath => " + filePath);

		// Opens an existing file in an external app; unlike wn2PluginViewerDocOpen it matches
		// extensions with case, sends PDFs out as application/pdf, and reports errors through
		// CBExWNViewer.
		File viewFile = new File(filePath);
		if (viewFile.exists()) {
			Uri targetUri = FileUtil.getUri(callerObject, filePath);

			//메시지 창을 통해 실행
			Intent intent = new Intent(Intent.ACTION_VIEW);

			if (filePath.contains(".pdf")) { //-- a PDF file

				intent.setDataAndType(targetUri, "application/pdf");//-- a PDF file

			} else if (filePath.contains(".hwp")) { //-- a HWP file
				intent.setDataAndType(targetUri, "application/hwp");
			} else if (filePath.contains(".png") || filePath.contains(".jpeg") || filePath.contains(".jpg") || filePath.contains(".gif") || filePath.contains(".tif")) { //-- a JPEG file or others..

				// ".tif" also matches ".tiff".
				intent.setDataAndType(targetUri, "image/jpeg");

			} else if (filePath.contains(".doc") || filePath.contains(".docx")) { //-- a DOC file or DOCX file

				intent.setDataAndType(targetUri, "application/msword");

			} else if (filePath.contains(".xls") || filePath.contains(".xlsx")) { //-- a XLS or XLSX file

				intent.setDataAndType(targetUri, "application/vnd.ms-excel");

			} else if (filePath.contains(".ppt") || filePath.contains(".pptx")) { //-- a PPT or PPTX file

				intent.setDataAndType(targetUri, "application/vnd.ms-powerpoint");

			} else if (filePath.contains(".htm") || filePath.contains(".html")) { //-- a HTML file
				intent.setDataAndType(targetUri, "text/html");
			} else {
				StringBuffer sbuff = new StringBuffer();
				sbuff.append("javascript:CBExWNViewer('지원하지 않는 파일형식입니다.');");
				// Unlike the other failure paths here, this one calls loadUrl without
				// runOnUiThread.
				webView.loadUrl(sbuff.toString());
				return;
			}

			try {
				callerObject.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// The \\n in the Java literal becomes \n in the JavaScript string, a line break in
				// the message.
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						StringBuffer sbuff = new StringBuffer();
						sbuff.append("javascript:CBExWNViewer('해당파일을 실행할 수 있는 어플리케이션이 없습니다.\\n파일을 열 수 없습니다.');");
						webView.loadUrl(sbuff.toString());
					}
				});
			}
		} else {
			// A missing file is reported to the page as "File 없음".
			callerObject.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:CBExWNViewer('File 없음');");
					webView.loadUrl(sbuff.toString());
				}
			});
		}
	}

}

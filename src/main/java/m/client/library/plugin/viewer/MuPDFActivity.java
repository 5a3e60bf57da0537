/*
 * Renders every page of the PDF file named by the "pdffilename" extra into a bitmap as wide as the
 * screen, stacks those bitmaps in a vertical LinearLayout and shows them in a ScrollView. All
 * pages are drawn up front in onCreate, so memory use grows with the page count. Orientation and
 * transition are applied through DocViewerActivity's shared helper. If the file cannot be opened,
 * it shows a toast and closes.
 */
package m.client.library.plugin.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * 
 * PDF 뷰어 화면 (모든 페이지를 화면 너비로 그려 세로로 이어 보여줍니다)
 * 
 */
public class MuPDFActivity extends Activity {

	/**
	 * The intent key for the absolute file path; the plugin tests check that the path arrives
	 * under this key.
	 */
	public static final String EXTRA_PDFFILENAME = "pdffilename";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DocViewerActivity.applyOrientationAndAnimation(this);

		LinearLayout pages = new LinearLayout(this);
		pages.setOrientation(LinearLayout.VERTICAL);
		int width = getResources().getDisplayMetrics().widthPixels;
		try {
			File pdfFile = new File(getIntent().getStringExtra(EXTRA_PDFFILENAME));
			PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
			for (int i = 0; i < renderer.getPageCount(); i++) {
				PdfRenderer.Page page = renderer.openPage(i);
				// Height keeps the page's aspect ratio at screen width, with integer division; a
				// 612x792 page on a 1080-pixel screen gives 1080*792/612 = 1397 pixels.
				Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
				// PdfRenderer draws only the page content and leaves the rest of the bitmap
				// untouched, so it is filled white first to give pages a solid background.
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				// PdfRenderer allows only one open page at a time, so each page must be closed
				// before the next openPage.
				page.close();

				ImageView imageView = new ImageView(this);
				imageView.setImageBitmap(bitmap);
				pages.addView(imageView);
			}
			renderer.close();
		} catch (IOException e) {
			Toast.makeText(this, "PDF 파일을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
			finish();
			// Returning here keeps the finished activity from setting a content view.
			return;
		}

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(pages);
		setContentView(scrollView);
	}
}

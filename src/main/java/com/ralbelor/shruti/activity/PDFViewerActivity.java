/*
 * Renders every page of a local PDF up front in onCreate, each into its own bitmap scaled to the
 * display width, and stacks them as ImageViews in a vertical LinearLayout inside a ScrollView. Any
 * IOException or RuntimeException while opening or rendering is logged to Crashlytics, shown as a
 * toast, and closes the activity.
 */
package com.ralbelor.shruti.activity;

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

import com.ralbelor.shruti.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of the PDF file whose absolute path is in the extra
 * "net.sf.andpdf.extra.PDFFILENAME", one under the other, at the screen's width.
 */
public class PDFViewerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);

        File file = new File(getIntent().getStringExtra("net.sf.andpdf.extra.PDFFILENAME"));
        int width = getResources().getDisplayMetrics().widthPixels;
        // Try-with-resources closes the renderer, and with it the descriptor it owns, on success
        // and on failure alike.
        try (PdfRenderer renderer = new PdfRenderer(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio in integer arithmetic. For example,
                    // a 612x792 page on a 1080 px wide screen gives 1080*792/612 = 1397 px.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(),
                            Bitmap.Config.ARGB_8888);
                    // The renderer draws only the page content, so the bitmap is filled white
                    // first; otherwise unpainted areas would stay transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(this);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    pages.addView(imageView);
                }
            }
        } catch (IOException | RuntimeException e) {
            Crashlytics.logException(e);
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}

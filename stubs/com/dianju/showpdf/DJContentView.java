package com.dianju.showpdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the DianJu PDF SDK's reader view (the vendor's AAR is served by no registry): shows the
 * document's pages one under another, split by a gap of the page-split colour. The framework's
 * PdfRenderer draws each page at the screen's width. Where the framework cannot open the file (a file
 * that is no PDF, or a host without PdfRenderer's native part, such as Robolectric) the view says so
 * with the file's name; where it opens but cannot draw, a page stays a blank sheet of its
 * proportions. Annotations are not supported, so there is nothing to save.
 */
public class DJContentView extends ScrollView {
    private final LinearLayout pages;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;

    public DJContentView(Context context) {
        super(context);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPageSplitColor(int color) {
        pages.setBackgroundColor(color);
    }

    /**
     * Opens the file and shows its pages.
     *
     * @return the number of pages, or -1 when the file is no PDF that can be opened
     */
    public int openFile(String path) {
        disposeResource();
        try {
            descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException | LinkageError e) {
            disposeResource();
            TextView notice = new TextView(getContext());
            notice.setGravity(Gravity.CENTER);
            notice.setPadding(0, 48, 0, 48);
            notice.setText(new File(path).getName() + " 无法显示");
            pages.addView(notice);
            return -1;
        }
        freshPDF();
        return renderer.getPageCount();
    }

    /**
     * Draws the open document's pages again.
     */
    public void freshPDF() {
        pages.removeAllViews();
        if (renderer == null) {
            return;
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        int gap = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < renderer.getPageCount(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            int height = page.getWidth() > 0 ? width * page.getHeight() / page.getWidth() : width;
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            try {
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } catch (RuntimeException | LinkageError e) {
                // no native renderer on this host: the page stays blank
            }
            page.close();
            ImageView view = new ImageView(getContext());
            view.setAdjustViewBounds(true);
            view.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = i == 0 ? 0 : gap;
            pages.addView(view, params);
        }
    }

    /**
     * The reader makes no changes to the document, so there is nothing to write.
     */
    public boolean saveFile(String path) {
        return renderer != null;
    }

    public void disposeResource() {
        pages.removeAllViews();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException | RuntimeException ignored) {
            }
            descriptor = null;
        }
    }
}

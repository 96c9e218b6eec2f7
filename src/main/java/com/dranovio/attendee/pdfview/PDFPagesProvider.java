package com.dranovio.attendee.pdfview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

/**
 * Gives PagesView the page count, the page sizes in points and the rendering of a page. The
 * sizes are read once, when the provider is made.
 */
public class PDFPagesProvider {
    private final PdfRenderer renderer;
    private final int[] pageWidths;
    private final int[] pageHeights;

    public PDFPagesProvider(PDF pdf) {
        renderer = pdf.renderer;
        int count = renderer == null ? 0 : renderer.getPageCount();
        pageWidths = new int[count];
        pageHeights = new int[count];
        for (int i = 0; i < count; i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            pageWidths[i] = page.getWidth();
            pageHeights[i] = page.getHeight();
            page.close();
        }
    }

    public int getPageCount() {
        return pageWidths.length;
    }

    public int getPageWidth(int index) {
        return pageWidths[index];
    }

    public int getPageHeight(int index) {
        return pageHeights[index];
    }

    /**
     * Draws page index onto bitmap inside clip, mapping points to pixels through transform.
     * PdfRenderer keeps only one page open at a time.
     */
    public synchronized void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform) {
        PdfRenderer.Page page = renderer.openPage(index);
        page.render(bitmap, clip, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
    }
}

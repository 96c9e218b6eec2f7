package com.dranovio.attendee.pdfview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

/**
 * Gives PagesView the page count, the page sizes in points and the rendering of a page. The
 * sizes are read once, when the provider is made.
 */
public class PDFPagesProvider {
    private final PDFRenderer renderer;
    private final int[] pageWidths;
    private final int[] pageHeights;

    public PDFPagesProvider(PDF pdf) {
        renderer = pdf.document == null ? null : new PDFRenderer(pdf.document);
        int count = pdf.document == null ? 0 : pdf.document.getNumberOfPages();
        pageWidths = new int[count];
        pageHeights = new int[count];
        for (int i = 0; i < count; i++) {
            PDPage page = pdf.document.getPage(i);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            pageWidths[i] = (int) (turned ? box.getHeight() : box.getWidth());
            pageHeights[i] = (int) (turned ? box.getWidth() : box.getHeight());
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
     * PdfBox fills the page with the paint before drawing it; a transparent paint keeps the
     * paper PagesView painted.
     */
    public synchronized void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform) {
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(clip);
        canvas.concat(transform);
        Paint paper = new Paint();
        paper.setColor(Color.TRANSPARENT);
        try {
            renderer.renderPageToGraphics(index, paper, canvas);
        } catch (IOException e) {
            Log.d("log_tag", "Cannot render page " + index + ": " + e);
        }
    }
}

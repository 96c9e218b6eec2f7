/*
 * Lays the provider's pages out in one column whose width is the view width times zoom, each page
 * scaled to that width at its own aspect ratio, and scrolls the view over that column. Dragging
 * and zooming both go through scrollToClamped, so the scroll stays inside the content. onDraw
 * renders only the visible pages into a view-sized bitmap, then draws it at the scroll offset so
 * it lands at the view's origin.
 */
package com.dranovio.attendee.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the pages of a PDFPagesProvider one under another, as wide as the view times the zoom,
 * with a small gap between them. Dragging scrolls; zoomUp and zoomDown change the zoom from 1 to
 * 4 while keeping the middle of the view in place. Only the part on screen is rendered.
 */
public class PagesView extends View {
    private static final float ZOOM_STEP = 1.5f;
    private static final float MAX_ZOOM = 4f;
    private static final int PAGE_GAP = 8;

    private PDFPagesProvider pagesProvider;
    private float zoom = 1f;
    private float lastX;
    private float lastY;
    private Bitmap screenBitmap;

    public PagesView(Context context) {
        super(context);
    }

    public void setPagesProvider(PDFPagesProvider pagesProvider) {
        this.pagesProvider = pagesProvider;
        invalidate();
    }

    public void zoomUp() {
        setZoom(Math.min(zoom * ZOOM_STEP, MAX_ZOOM));
    }

    public void zoomDown() {
        setZoom(Math.max(zoom / ZOOM_STEP, 1f));
    }

    /**
     * The content point at the middle of the view is scaled by the zoom ratio, and the scroll is
     * set so that point is back in the middle; zoom is updated first because the clamp reads
     * contentWidth. Example: width 400, scrollX 0, zoom 1 to 1.5 gives (0 + 200) * 1.5 - 200 =
     * 100.
     */
    private void setZoom(float newZoom) {
        float factor = newZoom / zoom;
        zoom = newZoom;
        scrollToClamped((int) ((getScrollX() + getWidth() / 2) * factor - getWidth() / 2),
                (int) ((getScrollY() + getHeight() / 2) * factor - getHeight() / 2));
        invalidate();
    }

    private float contentWidth() {
        return getWidth() * zoom;
    }

    /**
     * A 612 by 792 point page in a 400 pixel wide view at zoom 1 is 400 * 792 / 612, about 517.6
     * pixels tall.
     */
    private float pageHeight(int index) {
        return pagesProvider.getPageHeight(index) * contentWidth() / pagesProvider.getPageWidth(index);
    }

    /**
     * Each page adds its scaled height plus PAGE_GAP, the last page included; with no provider the
     * height is 0.
     */
    private float contentHeight() {
        float height = 0;
        for (int i = 0; pagesProvider != null && i < pagesProvider.getPageCount(); i++) {
            height += pageHeight(i) + PAGE_GAP;
        }
        return height;
    }

    /**
     * When the content is smaller than the view, the maximum becomes 0, so the view stays at the
     * origin.
     */
    private void scrollToClamped(int x, int y) {
        int maxX = Math.max(0, (int) contentWidth() - getWidth());
        int maxY = Math.max(0, (int) contentHeight() - getHeight());
        scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left or up scrolls right or down by the same number of pixels;
                // lastX and lastY are reset on every move, so each step uses only its own delta.
                scrollToClamped(getScrollX() + (int) (lastX - event.getX()), getScrollY() + (int) (lastY - event.getY()));
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Returning true for every action, ACTION_DOWN included, keeps the following move events
        // coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        if (pagesProvider == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The bitmap is kept between frames and is made again only when the view's size changes.
        if (screenBitmap == null || screenBitmap.getWidth() != getWidth() || screenBitmap.getHeight() != getHeight()) {
            screenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        screenBitmap.eraseColor(Color.GRAY);
        Canvas screenCanvas = new Canvas(screenBitmap);
        // Page tops in view coordinates: the content moved up and left by the scroll.
        float top = -getScrollY();
        // The loop ends at the first page whose top is below the view; pages wholly above it fail
        // the top + height > 0 test and only advance top.
        for (int i = 0; i < pagesProvider.getPageCount() && top < getHeight(); i++) {
            float height = pageHeight(i);
            if (top + height > 0) {
                // pageRect is the whole page in view coordinates and may reach past the view; clip
                // is its visible part.
                Rect pageRect = new Rect(-getScrollX(), (int) top, (int) (contentWidth() - getScrollX()), (int) (top + height));
                Rect clip = new Rect(pageRect);
                clip.intersect(0, 0, getWidth(), getHeight());
                // The page is drawn over what is there, so the paper is painted first.
                screenCanvas.save();
                screenCanvas.clipRect(clip);
                screenCanvas.drawColor(Color.WHITE);
                screenCanvas.restore();
                Matrix transform = new Matrix();
                // Scales page points to the page's on-screen size, then moves the origin to the
                // page's top-left corner in view coordinates.
                transform.setScale(contentWidth() / pagesProvider.getPageWidth(i), height / pagesProvider.getPageHeight(i));
                transform.postTranslate(pageRect.left, pageRect.top);
                pagesProvider.renderPage(i, screenBitmap, clip, transform);
            }
            top += height + PAGE_GAP;
        }
        canvas.drawBitmap(screenBitmap, getScrollX(), getScrollY(), null);
    }
}

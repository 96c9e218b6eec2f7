package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The app's own addition to Volley: a NetworkImageView that fades each loaded bitmap in and can
 * show a bitmap, not only a resource, when loading fails.
 */
public class FadeInNetworkImageView extends NetworkImageView {

    private static final int FADE_IN_MILLIS = 250;
    /** Stands for the error bitmap among the resource ids NetworkImageView shows on failure. */
    private static final int ERROR_BITMAP_ID = -1;

    private Bitmap errorImage;

    public FadeInNetworkImageView(Context context) {
        super(context);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shown in place of the image when its url fails to load. */
    public void setErrorImage(Bitmap errorImage) {
        this.errorImage = errorImage;
        setErrorImageResId(ERROR_BITMAP_ID);
    }

    @Override
    public void setImageResource(int resId) {
        if (resId == ERROR_BITMAP_ID) {
            setImageBitmap(errorImage);
        } else {
            super.setImageResource(resId);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap != null) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_IN_MILLIS);
        }
    }
}

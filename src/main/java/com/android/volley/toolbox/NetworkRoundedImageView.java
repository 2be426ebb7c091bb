/*
 * Draws a network-loaded image clipped to a circle centred in the view, with a fill colour behind
 * it and an optional ring on top, and lets a local bitmap take the place of the network image. The
 * style values are read from XML attributes once, in the constructor. localBitmap decides whether
 * the base class may start a load: while it is set, loadImageIfNecessary does nothing, and
 * setImageUrl clears it so loading can resume.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.R;

/**
 * A NetworkImageView drawn as a circle, with an optional background and border, that can also
 * show a local bitmap instead of a loaded one.
 */
public class NetworkRoundedImageView extends NetworkImageView {
    private boolean showBorder;
    private int borderColor;
    private int backgroundColor;
    private float borderWidth;
    private Bitmap localBitmap;
    private final Path clipPath = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NetworkRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        try {
            showBorder = ta.getBoolean(R.styleable.RoundedImageView_bm_showBorder, false);
            borderColor = ta.getColor(R.styleable.RoundedImageView_bm_borderColor, Color.WHITE);
            backgroundColor = ta.getColor(R.styleable.RoundedImageView_bm_backgroundColor, Color.TRANSPARENT);
            borderWidth = ta.getDimension(R.styleable.RoundedImageView_bm_borderWidth, 0);
        } finally {
            ta.recycle();
        }
    }

    /**
     * Shows the bitmap and keeps it through later layout passes, until setImageUrl is called.
     */
    public void setLocalImageBitmap(Bitmap bitmap) {
        // Nulled before the base call so that the override below does not block it, letting the
        // base class drop any pending request for a null URL; the bitmap is stored only
        // afterwards.
        localBitmap = null;
        super.setImageUrl(null, null);
        localBitmap = bitmap;
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        localBitmap = null;
        super.setImageUrl(url, imageLoader);
    }

    @Override
    void loadImageIfNecessary(boolean isInLayoutPass) {
        if (localBitmap == null) {
            super.loadImageIfNecessary(isInLayoutPass);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side, so a 200 by 100 view gets a 50-pixel circle centred
        // at (100, 50).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawColor(backgroundColor);
        super.onDraw(canvas);
        canvas.restore();
        if (showBorder && borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            paint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so the ring is drawn at the radius minus half the
            // width to stay inside the view: radius 50 and width 4 put the path at 48 and the ring
            // from 46 to 50.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - borderWidth / 2f, paint);
        }
    }
}

package com.syberex.scanner.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view drawn over the camera preview that holds graphics placed in preview coordinates.
 * The preview size is set when the camera starts; each graphic maps its coordinates to this view
 * with translateX and translateY.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object mLock = new Object();
    private final Set<T> mGraphics = new HashSet<>();
    protected int mPreviewWidth;
    protected int mPreviewHeight;

    /**
     * Something drawn on the overlay in preview coordinates.
     */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** Maps a horizontal preview coordinate to the overlay. */
        public float translateX(float x) {
            return mOverlay.mPreviewWidth == 0 ? x : x * mOverlay.getWidth() / mOverlay.mPreviewWidth;
        }

        /** Maps a vertical preview coordinate to the overlay. */
        public float translateY(float y) {
            return mOverlay.mPreviewHeight == 0 ? y : y * mOverlay.getHeight() / mOverlay.mPreviewHeight;
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}

package com.syberex.scanner.barcode;

import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.barcode.Barcode;
import com.syberex.scanner.ui.camera.GraphicOverlay;

/**
 * A barcode drawn on the overlay; subclasses draw it with the paints set up here.
 */
public abstract class BarcodeGraphic extends GraphicOverlay.Graphic {
    protected Paint mRectPaint;
    protected Paint mTextPaint;
    protected volatile Barcode mBarcode;

    protected BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        mRectPaint = new Paint();
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setTextSize(36.0f);
    }

    /**
     * Takes the latest position and value of the barcode and redraws it.
     */
    public void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }
}

/*
 * Draws one detected barcode on the overlay canvas as a rectangle and its display text. The
 * barcode's bounding box is mapped edge by edge into view coordinates, and the text is placed at
 * the box's lower-left corner. Preview height and width are copied from the overlay once, at
 * construction. Nothing is drawn until the inherited mBarcode is set.
 */
package com.syberex.scanner.barcode;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.google.android.gms.vision.barcode.Barcode;
import com.syberex.scanner.ui.camera.GraphicOverlay;
import com.syberex.scanner.ui.camera.ScannerGraphicOverlay;

/**
 * Graphic instance for rendering barcode position, size, and ID within an associated graphic
 * overlay view.
 */
public class ScannerBarcodeGraphic extends BarcodeGraphic {

    private static final int[] LASER_ALPHA = new int[]{0, 64, 128, 192, 255, 192, 128, 64};

    // Preview dimensions.
    protected int height;
    protected int width;

    public ScannerBarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        // The cast requires the overlay to be a ScannerGraphicOverlay; any other GraphicOverlay
        // throws ClassCastException here. Later preview size changes do not reach this graphic.
        height = ((ScannerGraphicOverlay) overlay).getPreviewHeight();
        width = ((ScannerGraphicOverlay) overlay).getPreviewWidth();
    }
    /**
     * Draws the barcode annotations for position, size, and display value on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {

        if (mBarcode != null) {
            drawDetectedBarcode(canvas, mBarcode);
        }
    }

    private void drawDetectedBarcode(Canvas canvas, Barcode barcode) {

        RectF rect = drawDetectionBox(canvas, barcode);

        String displayValue = barcode.displayValue != null ? barcode.displayValue : "";
        // Caps the text at 17 characters. An 18-character value drops its first character, and a
        // 20-character value keeps characters 0 to 16. Shorter values, and the empty string used
        // for a null displayValue, pass unchanged.
        if (displayValue.length() == 18) {
            displayValue = displayValue.substring(1);
        } else if (displayValue.length() > 18) {
            displayValue = displayValue.substring(0, 17);
        }

        canvas.drawText(displayValue, rect.left, rect.bottom, mTextPaint);
    }



    @NonNull
    private RectF drawDetectionBox(Canvas canvas, Barcode barcode) {
        // Draws the bounding box around the barcode.
        RectF rect = new RectF(barcode.getBoundingBox());
        // Each edge goes through translateX or translateY on its own. The same mapped rectangle is
        // returned, so the text lines up with the drawn box.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, mRectPaint);

        return rect;
    }
}

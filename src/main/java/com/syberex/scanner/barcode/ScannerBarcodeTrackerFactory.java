/*
 * Makes one tracker for each newly detected barcode, pairing a fresh ScannerBarcodeGraphic with
 * the overlay and context inherited from BarcodeTrackerFactory.
 */
package com.syberex.scanner.barcode;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.syberex.scanner.ui.camera.GraphicOverlay;

public class ScannerBarcodeTrackerFactory extends BarcodeTrackerFactory {


    public ScannerBarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        super(barcodeGraphicOverlay, context);
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {

        // The overlay must be a ScannerGraphicOverlay, because the graphic's constructor casts it
        // to read the preview size.
        BarcodeGraphic graphic = new ScannerBarcodeGraphic(mGraphicOverlay);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic, mContext);

    }
}

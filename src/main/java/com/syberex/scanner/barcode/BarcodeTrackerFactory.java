package com.syberex.scanner.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.syberex.scanner.ui.camera.GraphicOverlay;

/**
 * Makes a tracker for each barcode the detector finds; subclasses choose its graphic.
 */
public abstract class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    protected GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    protected Context mContext;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        mGraphicOverlay = barcodeGraphicOverlay;
        mContext = context;
    }
}

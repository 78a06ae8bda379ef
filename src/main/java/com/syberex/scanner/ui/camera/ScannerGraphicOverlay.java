/*
 * GraphicOverlay subclass that exposes the inherited preview height and width, which
 * ScannerBarcodeGraphic copies when it is constructed.
 */
package com.syberex.scanner.ui.camera;

import android.content.Context;
import android.util.AttributeSet;

public class ScannerGraphicOverlay<T extends GraphicOverlay.Graphic> extends GraphicOverlay {

    public ScannerGraphicOverlay(Context context, AttributeSet attrs) {super(context, attrs);   }

    public int getPreviewHeight() { return mPreviewHeight;  }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

}

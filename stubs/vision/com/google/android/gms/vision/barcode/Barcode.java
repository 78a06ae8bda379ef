/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode (play-services-vision is not
 * served): a decoded barcode, its text and where it stands in the frame.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;

    public Barcode(String value, Point[] cornerPoints) {
        this.rawValue = value;
        this.displayValue = value;
        this.cornerPoints = cornerPoints;
    }

    public Rect getBoundingBox() {
        if (cornerPoints.length == 0) {
            return new Rect();
        }
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point p : cornerPoints) {
            box.union(p.x, p.y);
        }
        return box;
    }
}

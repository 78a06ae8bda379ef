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
        Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (Point p : cornerPoints) {
            box.union(p.x, p.y);
        }
        return cornerPoints.length == 0 ? new Rect() : box;
    }
}

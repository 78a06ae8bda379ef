/*
 * Draws a red cross hair sized to the whole default display, as measured once in the constructor.
 * Each draw uses the next alpha from an eight-step table, then schedules another redraw 100 ms
 * later. The mark therefore fades in and out in an 800 ms cycle for as long as the view keeps
 * drawing.
 */
package com.syberex.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * A view that renders a blinking red "laser" in the shape of a cross hair.
 */
public class LaserMark extends View {
    protected static final long LASER_DELAY = 100L;
    /**
     * Ramp up to full opacity and back down; laserAlpha is an index into this table, not an alpha
     * value.
     */
    protected static final int[] LASER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    protected int laserAlpha;
    protected final int laserColor = 0xffff0015;

    protected final Paint paint;

    protected int height;
    protected int width;

    public LaserMark(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final Display display = wm.getDefaultDisplay();

        display.getMetrics(displayMetrics);
        // These are the screen's pixel sizes, not the view's own bounds; every coordinate in
        // onDraw is derived from them.
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;

        paint = new Paint();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        paint.setColor(laserColor);
        paint.setAlpha(LASER_ALPHA[laserAlpha]);
        // The index wraps, so after 7 the next draw uses entry 0.
        laserAlpha = (laserAlpha + 1) % LASER_ALPHA.length;
        int middleY = height / 2;
        int midXLeft = width / 2;
        int heightOfVertLine = 40;

        // horizontal line in three segments
        canvas.drawRect(0, middleY - 1, width * 7 / 15, middleY + 1, paint);
        // For a width of 1080 the segments span 0–504, 522–557 and 576–1080, leaving gaps on each
        // side of a short middle piece. Each segment is 2 px tall.
        canvas.drawRect(width * 15 / 31, middleY - 1, width * 16 / 31, middleY + 1, paint);
        canvas.drawRect(width * 8 / 15, middleY - 1, width, middleY + 1, paint);

        // up and down
        canvas.drawRect(midXLeft - 1, middleY - heightOfVertLine, midXLeft, middleY + heightOfVertLine, paint);

        // Each draw schedules the next, which is what keeps the blink going.
        postInvalidateDelayed(LASER_DELAY, 0, 0, width - 1, height - 1);
    }
}

/*
 * Stand-in for com.google.android.gms.vision.Frame (play-services-vision is not served): an NV21
 * camera image with its size. Only the members this app calls are here.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer mData;
    private int mWidth;
    private int mHeight;

    private Frame() {
    }

    /** The luminance (Y) plane: the first width x height bytes of the NV21 image. */
    public ByteBuffer getGrayscaleImageData() {
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mData = data;
            mFrame.mWidth = width;
            mFrame.mHeight = height;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}

// Stand-in for Google Mobile Vision (play-services-vision), which no registry here serves:
// a frame only holds the image bytes that TextRecognizer reads.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer data;

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * Ignores width, height and format, which the real Frame keeps.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}

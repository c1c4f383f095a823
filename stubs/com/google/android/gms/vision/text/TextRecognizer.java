// Stand-in for Google Mobile Vision (play-services-vision), which no registry here serves, with no
// OCR engine: it reads a frame's bytes as the text in view, one text block per paragraph (blocks
// split at a blank line).
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {

    public SparseArray<TextBlock> detect(Frame frame) {
        ByteBuffer data = frame.getGrayscaleImageData();
        String text = new String(data.array(), StandardCharsets.UTF_8);
        SparseArray<TextBlock> blocks = new SparseArray<>();
        for (String paragraph : text.split("\n\n")) {
            blocks.append(blocks.size(), new TextBlock(paragraph));
        }
        return blocks;
    }

    /**
     * Frees nothing here; the real recognizer frees its native detector.
     */
    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}

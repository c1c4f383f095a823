// Stand-in for Google Mobile Vision (play-services-vision), which no registry here serves:
// one paragraph of recognized text.
package com.google.android.gms.vision.text;

public class TextBlock {
    private final String value;

    TextBlock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

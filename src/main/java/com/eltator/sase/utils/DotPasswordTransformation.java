/*
 * Hides typed text on screen by giving the view a wrapper sequence that keeps the source's length
 * but returns the bullet character at every index, while the source text itself is left unchanged;
 * no focus handling is needed.
 */
package com.eltator.sase.utils;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

public class DotPasswordTransformation implements TransformationMethod {

    private final char maskChar = '\u2022';

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {

        return new MaskedSequence(source);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText,
                               boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        // Nothing to do here
    }

    /**
     * Keeps the source only for its length; its characters are never read, so every index, the
     * toString result and every sub-range come out as bullets.
     */
    private class MaskedSequence implements CharSequence {
        private final CharSequence source;

        public MaskedSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public char charAt(int index) {
            return maskChar;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Slicing the source lets it check the bounds, and wrapping the slice keeps the result
            // masked.
            return new MaskedSequence(source.subSequence(start, end));
        }

        @Override
        public String toString() {
            int len = length();
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; i++) {
                sb.append(maskChar);
            }
            return sb.toString();
        }
    }
}

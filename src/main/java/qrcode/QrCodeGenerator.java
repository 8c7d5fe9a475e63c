/*
 * Encodes text as a QR code with ZXing's QRCodeWriter and copies the module matrix into an ARGB
 * bitmap. fromText starts the builder and withSize optionally replaces the 200 by 200 default.
 * toBitmap encodes anew on every call.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/**
 * Builds a black-on-white QR code bitmap with ZXing: fromText(text).withSize(w, h).toBitmap().
 */
public class QrCodeGenerator {
    private final String text;
    /**
     * Pixel size used when withSize is never called.
     */
    private int width = 200;
    private int height = 200;

    private QrCodeGenerator(String text) {
        this.text = text;
    }

    public static QrCodeGenerator fromText(String text) {
        return new QrCodeGenerator(text);
    }

    public QrCodeGenerator withSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Returns the same instance so calls chain; the sizes are only checked by the encoder in
        // toBitmap.
        return this;
    }

    /**
     * The encoded bitmap, or null when the text can't be encoded.
     */
    public Bitmap toBitmap() {
        try {
            // The UTF-8 hint makes non-ASCII text encode as UTF-8 bytes.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Row-major layout: in a 200-wide matrix the module at x 5, y 2 lands at index
                    // 2 * 200 + 5 = 405.
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            // Both encoder failures give null, which callers must check.
            return null;
        }
    }
}

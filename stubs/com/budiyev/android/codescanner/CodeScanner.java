/*
 * Stand-in for the code-scanner library's scanner (the library is not served here). While
 * previewing, it decodes the picture handed to its CodeScannerView with zxing on a worker thread,
 * once on startPreview and once on each new picture, and passes a found code to the DecodeCallback.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {

    private final CodeScannerView view;
    private volatile DecodeCallback callback;
    private volatile boolean previewing;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
        view.scanner = this;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public void startPreview() {
        previewing = true;
        decode();
    }

    public void stopPreview() {
        previewing = false;
    }

    public void releaseResources() {
        previewing = false;
        view.scanner = null;
    }

    void decode() {
        final Bitmap picture = view.picture;
        if (!previewing || picture == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int width = picture.getWidth();
                int height = picture.getHeight();
                int[] pixels = new int[width * height];
                picture.getPixels(pixels, 0, width, 0, 0, width, height);
                Result result;
                try {
                    result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
                } catch (NotFoundException e) {
                    return;
                }
                DecodeCallback callback = CodeScanner.this.callback;
                if (previewing && callback != null)
                    callback.onDecoded(result);
            }
        }).start();
    }
}

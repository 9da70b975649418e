/*
 * Stand-in for the code-scanner library's camera view (the library is not served here). The camera
 * is a device this host lacks: what it sees is a still picture that the host hands over with
 * setPicture, and the CodeScanner of this view decodes it while previewing.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

public class CodeScannerView extends View {

    volatile Bitmap picture;
    CodeScanner scanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the picture in front of the camera. */
    public void setPicture(Bitmap picture) {
        this.picture = picture;
        if (scanner != null)
            scanner.decode();
    }
}

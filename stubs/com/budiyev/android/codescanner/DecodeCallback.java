/*
 * Stand-in for the code-scanner library's decode callback (the library is not served here).
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {

    /** Called on a worker thread. */
    void onDecoded(Result result);
}

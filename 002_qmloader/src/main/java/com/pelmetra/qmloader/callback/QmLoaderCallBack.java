package com.pelmetra.qmloader.callback;

import android.graphics.Bitmap;

/**
 * Told on the main thread how a load went. onSuccess gets null for an image shown as a drawable
 * (animated GIF or WebP); progress runs from 0 to 100.
 */
public interface QmLoaderCallBack {
    void onSuccess(Bitmap bitmap);

    void onError(Exception e);

    void onProgress(int progress);
}

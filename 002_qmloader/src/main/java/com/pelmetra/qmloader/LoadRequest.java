/*
 * Gathers the settings for one image load through chained setters that each return this same
 * request, then passes itself to the loader once a target view is given. The source is a Uri
 * (parsed from a string, given directly, or made by writing a bitmap to a file) or a resource id.
 * The two are kept in separate fields, so both can be set at once. Placeholder and error
 * drawables, a target size, a quality level, headers and a callback are stored for the loader to
 * read through the getters. into() hands the request over at once, so setters chained after it may
 * come too late.
 */
package com.pelmetra.qmloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;

import com.pelmetra.qmloader.callback.QmLoaderCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class LoadRequest {

    /**
     * Quality levels for quality(); that setter does no range check, and a new request starts at
     * QUALITY_NORMAL.
     */
    public static final int QUALITY_LOW = 0;
    public static final int QUALITY_NORMAL = 1;
    public static final int QUALITY_HIGH = 2;

    private final Context context;
    private final QmImageLoader qmImageLoader;

    private Uri uri;
    private int resourceId;
    private ImageView imageView;
    private Drawable placeholderDrawable;
    private Drawable errorDrawable;
    /**
     * Width and height stay 0 until override() sets them.
     */
    private int width;
    private int height;
    private int quality = QUALITY_NORMAL;
    private Map<String, String> headers;
    private QmLoaderCallBack callback;

    public LoadRequest(Context context, QmImageLoader qmImageLoader) {
        // Only the application context is kept, so a request never holds on to an activity, and
        // resource drawables are resolved against it.
        this.context = context.getApplicationContext();
        this.qmImageLoader = qmImageLoader;
    }

    public LoadRequest load(String url) {
        this.uri = Uri.parse(url);
        return this;
    }

    // The bitmap is written to a PNG in the app's files dir and exposed through the FileProvider.
    public LoadRequest load(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The file is named from the PNG's bytes, so each bitmap gets a Uri, and so a cache key,
        // of its own.
        File file = new File(context.getFilesDir(), "drawable_" + UUID.nameUUIDFromBytes(png.toByteArray()) + ".png");
        // The same bitmap loaded again is written to a file of its own and renamed over the
        // shared name, so an earlier request still reading that name never sees it half written.
        File tmp = new File(file.getPath() + "." + UUID.randomUUID() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            png.writeTo(fos);
            if (!tmp.renameTo(file)) throw new IOException("Cannot rename " + tmp + " to " + file);
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the files dir. Otherwise getUriForFile throws IllegalArgumentException, which this
            // catch does not handle.
            this.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IOException e) {
            // On a write or rename failure the temp file is removed and uri keeps its earlier
            // value. The failure then reaches the caller as an unchecked exception.
            tmp.delete();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return this;
    }

    public LoadRequest load(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * resourceId defaults to 0 when this overload is never called.
     */
    public LoadRequest load(int resId) {
        this.resourceId = resId;
        return this;
    }

    public LoadRequest into(ImageView imageView) {
        this.imageView = imageView;
        // This hands the whole request, with every setting made so far, to the loader.
        qmImageLoader.load(this);
        return this;
    }

    public LoadRequest placeholder(Drawable placeholderDrawable) {
        this.placeholderDrawable = placeholderDrawable;
        return this;
    }

    public LoadRequest error(Drawable errorDrawable) {
        this.errorDrawable = errorDrawable;
        return this;
    }

    public LoadRequest placeholder(int drawableResId) {
        this.placeholderDrawable = AppCompatResources.getDrawable(context, drawableResId);
        return this;
    }

    public LoadRequest error(int drawableResId) {
        this.errorDrawable = AppCompatResources.getDrawable(context, drawableResId);
        return this;
    }

    public LoadRequest override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public LoadRequest quality(int quality) {
        this.quality = quality;
        return this;
    }

    /**
     * The map is stored as given, not copied.
     */
    public LoadRequest headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public LoadRequest callback(QmLoaderCallBack callback) {
        this.callback = callback;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public Uri getUri() {
        return uri;
    }

    public int getResourceId() {
        return resourceId;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Returns the drawable set by either placeholder() overload, or null if none was set.
     */
    public Drawable getPlaceholderResId() {
        return placeholderDrawable;
    }

    public Drawable getErrorResId() {
        return errorDrawable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getQuality() {
        return quality;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public QmLoaderCallBack getCallback() {
        return callback;
    }
}

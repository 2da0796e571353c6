package com.pelmetra.qmloader;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pelmetra.qmloader.Utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QmImageLoader {
    /**
     * volatile, so a loader stored by init is visible to other threads that call getInstance.
     */
    private static volatile QmImageLoader instance;
    private final ExecutorService executorService;
    private final MemoryCache memoryCache;
    private final DiskCache diskCache;
    /**
     * Maps each cache key to the views waiting for it. The lists are plain ArrayLists that
     * executor, GIF and main threads all touch, so every read and write synchronizes on this map
     * object.
     */
    private final Map<String, List<WeakReference<ImageView>>> imageViewMap;
    /**
     * Bound to the main looper; every view update and callback from a worker thread is posted
     * through it.
     */
    private final Handler mainHandler;
    private Map<String, String> globalHeaders;
    private final int defaultPlaceholderResId;
    private final int defaultErrorResId;
    private final boolean isDebug;

    /**
     * The setters ignore non-positive sizes, zero resource ids and a null cacheDir, so the
     * defaults below stay in place.
     */
    public static class Builder {
        private int threadCount = Runtime.getRuntime().availableProcessors();
        /**
         * One eighth of the maximum heap, passed as is to MemoryCache; a 256 MB heap limit gives
         * 33554432.
         */
        private int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        /**
         * 100 * 1024 * 1024 = 104857600.
         */
        private int diskCacheSize = 100 * 1024 * 1024;
        private File cacheDir;
        private Map<String, String> globalHeaders;
        private int placeholderResId = 0;
        private int errorResId = 0;
        private boolean isDebug = false;
        private Context context;

        public Builder(Context context) {
            // Only the application context is kept, not the context that was passed in.
            this.context = context.getApplicationContext();
        }

        public Builder threadCount(int threadCount) {
            if (threadCount > 0) this.threadCount = threadCount;
            return this;
        }

        public Builder memoryCacheSize(int size) {
            if (size > 0) this.memoryCacheSize = size;
            return this;
        }

        public Builder diskCacheSize(int size) {
            if (size > 0) this.diskCacheSize = size;
            return this;
        }

        public Builder cacheDir(File cacheDir) {
            if (cacheDir != null) this.cacheDir = cacheDir;
            return this;
        }

        public Builder globalHeaders(Map<String, String> headers) {
            // Unlike the other setters this accepts null, and setHeaders then adds no global
            // headers. The map is stored as given.
            this.globalHeaders = headers;
            return this;
        }

        public Builder placeholderResId(int resId) {
            if (resId != 0) this.placeholderResId = resId;
            return this;
        }

        public Builder errorResId(int resId) {
            if (resId != 0) this.errorResId = resId;
            return this;
        }

        public Builder debug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public QmImageLoader build() {
            if (context == null) throw new IllegalStateException("Context must be set");
            // When no directory is set, a "qm_image_loader" folder under the app cache dir is
            // used.
            if (cacheDir == null) cacheDir = new File(context.getCacheDir(), "qm_image_loader");
            return new QmImageLoader(this);
        }
    }

    private QmImageLoader(Builder builder) {
        // threadCount workers run every disk-cache, local-file and network load; GIF frame threads
        // are created separately.
        this.executorService = Executors.newFixedThreadPool(builder.threadCount);
        this.memoryCache = new MemoryCache(builder.memoryCacheSize);
        this.diskCache = new DiskCache(builder.diskCacheSize, builder.cacheDir);
        this.imageViewMap = new ConcurrentHashMap<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.globalHeaders = builder.globalHeaders;
        this.defaultPlaceholderResId = builder.placeholderResId;
        this.defaultErrorResId = builder.errorResId;
        this.isDebug = builder.isDebug;
    }

    public static QmImageLoader getInstance() {
        // Before init there is no context to build a loader from.
        if (instance == null) {
            throw new IllegalStateException("QmImageLoader.init must be called before getInstance");
        }
        return instance;
    }

    public static void init(Builder builder) {
        // Each call builds a new loader and replaces any earlier instance.
        instance = builder.build();
    }

    public LoadRequest with(Context context) {
        return new LoadRequest(context, this);
    }

    /**
     * Touches the ImageView directly, so it must be called on the main thread like any view code.
     */
    void load(LoadRequest request) {
        if (request.getImageView() == null) return;

        // 设置占位图
        if (request.getPlaceholderResId() != null) {
            request.getImageView().setImageDrawable(request.getPlaceholderResId());
        } else if (defaultPlaceholderResId != 0) {
            request.getImageView().setImageResource(defaultPlaceholderResId);
        }

        // 取消之前的请求
        cancelRequest(request.getImageView());
        // A URI takes precedence over a resource id; with neither, only the placeholder is
        // applied.
        if (request.getUri() != null) {
            loadFromUri(request);
        } else if (request.getResourceId() != 0) {
            loadFromResource(request);
        }
    }

    private void loadFromUri(LoadRequest request) {
        // Size and quality are part of the key, so one URL requested at 100x100 and at 200x200 is
        // cached twice, as "..._100x100_q1" and "..._200x200_q1".
        String cacheKey = generateCacheKey(request.getUri().toString(), request.getWidth(), request.getHeight(), request.getQuality());

        // 尝试从内存缓存加载
        Bitmap bitmap = memoryCache.get(cacheKey);
        // A memory hit is applied at once on the calling thread and is not registered in
        // imageViewMap.
        if (bitmap != null && !bitmap.isRecycled()) {
            setImageBitmap(request.getImageView(), bitmap);
            if (request.getCallback() != null) {
                request.getCallback().onSuccess(bitmap);
                // On a memory hit, progress 100 is reported only when a callback exists, because
                // callBackProgress assumes the callback is non-null.
                callBackProgress(request, 100);
            }
            return;
        }

        // 尝试从磁盘缓存加载
        if (diskCache.contains(cacheKey)) {
            try {
                byte[] imageBytes = diskCache.getBytes(cacheKey);
                if (imageBytes != null) {
                    // Animated files are never decoded into a Bitmap or put in the memory cache.
                    // They are recognised from the raw bytes on every load, so a cached GIF or
                    // WebP always goes through the drawable path.
                    // The view must be registered before either path posts, because both drop the
                    // result when the view is not in the map under this key.
                    addImageViewToMap(cacheKey, request.getImageView());
                    if (isAnimatedImage(imageBytes)) {
                        handleAnimatedImage(imageBytes, request, cacheKey);
                        return;
                    }
                    // The decode is repeated on the executor, and the resulting bitmap is then put
                    // in the memory cache.
                    loadFromDiskCache(cacheKey, request);
                    return;
                }
            } catch (Exception e) {
                // 磁盘缓存加载失败，清除缓存重新加载
                diskCache.remove(cacheKey);
            }
        }

        // 从网络或本地加载
        loadFromNetwork(request, cacheKey);
    }

    private void loadFromResource(LoadRequest request) {
        try {
            // Decoded synchronously on the calling thread at full size, with no sampling and no
            // caching.
            Bitmap bitmap = BitmapFactory.decodeResource(request.getContext().getResources(), request.getResourceId());
            if (bitmap != null) {
                setImageBitmap(request.getImageView(), bitmap);
                if (request.getCallback() != null) {
                    request.getCallback().onSuccess(bitmap);
                    callBackProgress(request, 100);
                }
            } else {
                setErrorImage(request);
            }
        } catch (Exception e) {
            setErrorImage(request);
        }
    }

    private void loadFromDiskCache(String cacheKey, LoadRequest request) {
        // If the cached entry can't be decoded or throws, the load falls back to loadFromNetwork.
        // That adds the view to the key's list again and fetches from the original source.
        executorService.execute(() -> {
            try {
                Bitmap bitmap = diskCache.get(cacheKey);
                if (bitmap != null && !bitmap.isRecycled()) {
                    memoryCache.put(cacheKey, bitmap);
                    mainHandler.post(() -> {
                        if (isImageViewValid(cacheKey, request.getImageView())) {
                            setImageBitmap(request.getImageView(), bitmap);
                            if (request.getCallback() != null) {
                                request.getCallback().onSuccess(bitmap);
                                callBackProgress(request, 100);
                            }
                        }
                    });
                } else {
                    // The unreadable entry is removed first, so the refetched bytes replace it.
                    diskCache.remove(cacheKey);
                    loadFromNetwork(request, cacheKey);
                }
            } catch (Exception e) {
                loadFromNetwork(request, cacheKey);
            }
        });
    }

    private void loadFromLocalFile(LoadRequest request, String cacheKey) {
        executorService.execute(() -> {
            try {
                // 统一处理所有可能的文件路径格式
                String path = request.getUri().toString();
                File file;

                // 处理 file:// 格式的 URI
                if (path.startsWith("file://")) {
                    Uri uri = Uri.parse(path);
                    String filePath = uri.getPath();
                    file = new File(Objects.requireNonNull(filePath));
                } else {
                    file = new File(path);
                }

                // 读取文件内容到byte数组; a content:// URI (a FileProvider's, say) is read through
                // the request's ContentResolver.
                byte[] imageBytes;
                if ("content".equals(request.getUri().getScheme())) {
                    try (InputStream in = request.getContext().getContentResolver().openInputStream(request.getUri())) {
                        imageBytes = FileUtils.readToByteArray(in);
                    }
                } else {
                    imageBytes = FileUtils.readFileToByteArray(file);
                }

                if (isAnimatedImage(imageBytes)) {
                    handleAnimatedImage(imageBytes, request, cacheKey);
                    return;
                }

                // 第一次解码：只读取图片尺寸
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds pass only fills outWidth and outHeight without allocating pixels, and
                // calculateInSampleSize needs those values.
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                // 计算合适的inSampleSize
                options.inSampleSize = calculateInSampleSize(options, request.getWidth(), request.getHeight());
                options.inJustDecodeBounds = false;

                // 实际解码
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                if (bitmap != null) {
                    memoryCache.put(cacheKey, bitmap);
                    // The disk cache receives the original file bytes, not the sampled bitmap.
                    diskCache.put(cacheKey, imageBytes);

                    // 在主线程上设置图片
                    mainHandler.post(() -> {
                        if (isImageViewValid(cacheKey, request.getImageView())) {
                            setImageBitmap(request.getImageView(), bitmap);
                            if (request.getCallback() != null) {
                                request.getCallback().onSuccess(bitmap);
                            }
                        }
                    });
                } else {
                    throw new IOException("无法解码位图");
                }
                return;
            } catch (Exception e) {
                // Failures are shown only if the view is still registered under this key, so a
                // cancelled view keeps whatever it shows now.
                mainHandler.post(() -> {
                    if (isImageViewValid(cacheKey, request.getImageView())) {
                        setErrorImage(request);
                        if (request.getCallback() != null) {
                            request.getCallback().onError(e);
                        }
                    }
                });
            }
        });
    }

    private void loadFromNetwork(LoadRequest request, String cacheKey) {
        // Registration comes before every branch, because each path's main-thread check looks for
        // the view under this key.
        addImageViewToMap(cacheKey, request.getImageView());

        // 检查是否为本地文件路径
        if (request.getUri().toString().startsWith("file://") || request.getUri().toString().startsWith("/")
                || "content".equals(request.getUri().getScheme())) {
            loadFromLocalFile(request, cacheKey);
            return;
        }
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = null;
            try {
                URL url = new URL(request.getUri().toString());
                connection = (HttpURLConnection) url.openConnection();
                // 15 seconds each for connecting and for waiting on a read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(true);

                // 设置请求头
                setHeaders(connection, request);

                connection.connect();

                // Only 200 is accepted. Any other status, such as 204, 206 or a redirect that was
                // not followed, takes the error path.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + connection.getResponseCode());
                }

                // This is -1 when the server sends no length. Then no partial progress is
                // reported, and only the 100 after decoding arrives.
                int contentLength = connection.getContentLength();
                inputStream = connection.getInputStream();
                outputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[8192];
                int bytesRead;
                int totalBytesRead = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    // 更新下载进度
                    if (contentLength > 0 && request.getCallback() != null) {
                        // Multiplying by 100L keeps this in long arithmetic. With 30,000,000 bytes
                        // read, the int product 3,000,000,000 would overflow; 4096 of 8192 bytes
                        // gives 50. One message is posted for each chunk read.
                        int progress = (int) ((totalBytesRead * 100L) / contentLength);
                        mainHandler.post(() -> {
                            callBackProgress(request, progress);
                        });
                    }
                }

                byte[] imageBytes = outputStream.toByteArray();
                if (isAnimatedImage(imageBytes)) {
                    handleAnimatedImage(imageBytes, request, cacheKey);
                    // Returning here still runs the finally block; handleAnimatedImage already
                    // holds the whole byte array.
                    return;
                }
                // Unlike the local-file path, this decode applies the request's quality as well as
                // its size.
                Bitmap bitmap = decodeSampledBitmapFromBytes(imageBytes, request.getWidth(), request.getHeight(), request.getQuality());
                if (bitmap != null) {
                    memoryCache.put(cacheKey, bitmap);
                    diskCache.put(cacheKey, imageBytes);
                    mainHandler.post(() -> {
                        if (isImageViewValid(cacheKey, request.getImageView())) {
                            setImageBitmap(request.getImageView(), bitmap);
                            if (request.getCallback() != null) {
                                request.getCallback().onSuccess(bitmap);
                                callBackProgress(request, 100);
                            }
                        }
                    });
                } else {
                    throw new IOException("无法解码位图");
                }

            } catch (Exception e) {
                // 发生错误时，在主线程中设置错误图
                mainHandler.post(() -> {
                    // 检查 ImageView 是否仍然有效
                    if (isImageViewValid(cacheKey, request.getImageView())) {
                        setErrorImage(request);
                        // 通过回调通知用户加载失败
                        if (request.getCallback() != null) {
                            request.getCallback().onError(e);
                        }
                    }
                });
            } finally {
                // Cleanup runs after success, return or failure alike. A close failure is printed
                // only in debug mode.
                try {
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) outputStream.close();
                    if (connection != null) connection.disconnect();
                } catch (IOException e) {
                    if (isDebug) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Request headers are applied after the global ones, so a name present in both ends up with
     * the request's value.
     */
    private void setHeaders(HttpURLConnection connection, LoadRequest request) {
        // 设置全局请求头
        if (globalHeaders != null) {
            for (Map.Entry<String, String> entry : globalHeaders.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // 设置特定请求的请求头
        if (request.getHeaders() != null) {
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Quality 2 selects ARGB_8888 and every other value RGB_565. After an OutOfMemoryError the
     * decode is retried once with RGB_565 and the same inSampleSize; a second OOM propagates to
     * the caller's catch.
     */
    private Bitmap decodeSampledBitmapFromBytes(byte[] bytes, int reqWidth, int reqHeight, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        if (quality == 0) options.inPreferredConfig = Bitmap.Config.RGB_565;
        else if (quality == 2) options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        else options.inPreferredConfig = Bitmap.Config.RGB_565;

        options.inJustDecodeBounds = false;
        // inMutable asks BitmapFactory for a bitmap whose pixels can be changed after decoding.
        options.inMutable = true;

        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (OutOfMemoryError e) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
    }

    /**
     * Returns the largest power of two that still leaves both halved dimensions at or above the
     * request. For 4000x3000 with 500x500 requested, the halves are 2000x1500: a factor of 1
     * passes, 2 passes (1000, 750), 4 fails (500, 375), so the result is 4 and the decode is
     * 1000x750. A width or height of zero or less gives 1, which means full size.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0) {
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    private String generateCacheKey(String url, int width, int height, int quality) {
        return url + "_" + width + "x" + height + "_q" + quality;
    }

    /**
     * The list is created on first use. A view is appended on every call, even if it is already
     * present, and cancelRequest removes all of its copies together.
     */
    private void addImageViewToMap(String cacheKey, ImageView imageView) {
        synchronized (imageViewMap) {
            List<WeakReference<ImageView>> imageViews = imageViewMap.get(cacheKey);
            if (imageViews == null) {
                imageViews = new ArrayList<>();
                imageViewMap.put(cacheKey, imageViews);
            }
            imageViews.add(new WeakReference<>(imageView));
        }
    }

    /**
     * Returns false for a null view, because no reference matches null. The GIF thread relies on
     * this once its weak reference is cleared.
     */
    private boolean isImageViewValid(String cacheKey, ImageView imageView) {
        synchronized (imageViewMap) {
            List<WeakReference<ImageView>> imageViews = imageViewMap.get(cacheKey);
            if (imageViews != null) {
                for (WeakReference<ImageView> ref : imageViews) {
                    ImageView iv = ref.get();
                    if (iv != null && iv.equals(imageView)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void setErrorImage(LoadRequest request) {
        if (request.getErrorResId() != null) {
            request.getImageView().setImageDrawable(request.getErrorResId());
        } else if (defaultErrorResId != 0) {
            request.getImageView().setImageResource(defaultErrorResId);
        }
    }

    /**
     * Walks every key, removes references to this view and any cleared references, and leaves
     * empty lists in the map. It is public so callers can detach a view, for example one that is
     * about to be reused.
     */
    public void cancelRequest(ImageView imageView) {
        if (imageView == null) return;

        synchronized (imageViewMap) {
            for (Map.Entry<String, List<WeakReference<ImageView>>> entry : imageViewMap.entrySet()) {
                List<WeakReference<ImageView>> imageViews = entry.getValue();
                if (imageViews != null) {
                    Iterator<WeakReference<ImageView>> iterator = imageViews.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<ImageView> ref = iterator.next();
                        ImageView iv = ref.get();
                        if (iv == null || iv.equals(imageView)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    public void clearDiskCache() {
        diskCache.clear();
    }

    /**
     * Levels follow ComponentCallbacks2: TRIM_MEMORY_MODERATE and up clears the whole memory cache,
     * and from TRIM_MEMORY_BACKGROUND keeps half of its maximum size.
     */
    public void trimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            memoryCache.clear();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            memoryCache.trimToSize(memoryCache.maxSize() / 2);
        }
    }

    private void callBackProgress(LoadRequest request, int progress) {
        // Assumes a non-null callback; every caller checks getCallback() first.
        request.getCallback().onProgress(progress);
    }

    /**
     * Needs at least 7 bytes for the GIF87a/GIF89a test and 13 bytes for the RIFF....WEBP test.
     * Any WebP counts, animated or not, so still WebP images also take the drawable path.
     */
    private boolean isAnimatedImage(byte[] imageBytes) {
        // 检查 GIF 文件签名 (GIF87a 或 GIF89a)
        if (imageBytes.length > 6) {
            if (imageBytes[0] == 'G' && imageBytes[1] == 'I' && imageBytes[2] == 'F' &&
                    imageBytes[3] == '8' && (imageBytes[4] == '7' || imageBytes[4] == '9') &&
                    imageBytes[5] == 'a') {
                return true;
            }
        }

        // 检查 WebP 文件签名 (RIFF....WEBP)
        if (imageBytes.length > 12) {
            if (imageBytes[0] == 'R' && imageBytes[1] == 'I' && imageBytes[2] == 'F' && imageBytes[3] == 'F' &&
                    imageBytes[8] == 'W' && imageBytes[9] == 'E' && imageBytes[10] == 'B' && imageBytes[11] == 'P') {
                return true;
            }
        }
        return false;
    }

    /**
     * The disk write and the decode both run on the main thread, and both are skipped entirely
     * when the view is no longer registered under this key.
     */
    private void handleAnimatedImage(byte[] imageBytes, LoadRequest request, String cacheKey) {
        // 在主线程中处理动画图
        mainHandler.post(() -> {
            if (!isImageViewValid(cacheKey, request.getImageView())) {
                return;
            }
            try {
                // 保存到磁盘缓存
                diskCache.put(cacheKey, imageBytes);
                // Android 9.0+ 使用 ImageDecoder 来处理动画图
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(imageBytes));
                    // On this path onSuccess receives null, because the result is a Drawable and
                    // not a Bitmap.
                    Drawable drawable = ImageDecoder.decodeDrawable(source);
                    // A still image decoded by ImageDecoder is shown as it is; only an
                    // AnimatedImageDrawable is started.
                    request.getImageView().setImageDrawable(drawable);
                    if (drawable instanceof AnimatedImageDrawable) {
                        ((AnimatedImageDrawable) drawable).start();
                    }
                    if (request.getCallback() != null) {
                        request.getCallback().onSuccess(null);
                        callBackProgress(request, 100);
                    }
                    return;
                } else {
                    // Android 9.0 以下使用 Movie 类
                    Movie movie = Movie.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (movie != null) {
                        // 创建一个位图用于显示第一帧
                        Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        movie.draw(canvas, 0, 0);
                        request.getImageView().setImageBitmap(bitmap);
                        // 启动 GIF 动画
                        startGifAnimation(request.getImageView(), movie, cacheKey);
                        if (request.getCallback() != null) {
                            request.getCallback().onSuccess(bitmap);
                            callBackProgress(request, 100);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                // 处理失败，显示错误图
                setErrorImage(request);
                // 通过回调通知用户加载失败
                if (request.getCallback() != null) {
                    request.getCallback().onError(e);
                }
            }
        });
    }

    /**
     * Each tick draws the current frame into a new ARGB_8888 bitmap on the main thread, about
     * every 16 ms. The view is held weakly, and the thread ends once the view is gone or no longer
     * registered under this key, as after cancelRequest or a new request for it.
     */
    private void startGifAnimation(ImageView imageView, Movie movie, String cacheKey) {
        if (movie == null) return;
        WeakReference<ImageView> viewRef = new WeakReference<>(imageView);

        // 在子线程中处理动画
        new Thread(() -> {
            // Elapsed wall time is folded into the movie's length. With an 800 ms GIF and 1900 ms
            // elapsed, relDuration is 300, so playback loops.
            long movieStart = System.currentTimeMillis();
            // Each tick takes the imageViewMap lock on this background thread to check that the
            // view is still the target.
            while (isImageViewValid(cacheKey, viewRef.get())) {
                long now = System.currentTimeMillis();
                int duration = movie.duration();
                // A zero duration would make the modulo below throw ArithmeticException, so 1000
                // ms is used instead.
                if (duration == 0) duration = 1000; // 默认持续时间

                int relDuration = (int) ((now - movieStart) % duration);

                // 设置动画时间并重绘, both on the main thread, so the movie is used by one thread only
                mainHandler.post(() -> {
                    ImageView view = viewRef.get();
                    if (isImageViewValid(cacheKey, view)) {
                        movie.setTime(relDuration);
                        Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        movie.draw(canvas, 0, 0);
                        view.setImageBitmap(bitmap);
                    }
                });
                // 控制帧率，避免消耗过多 CPU
                try {
                    // About 60 frames a second are posted. An interrupt ends the loop just as an
                    // unregistered view does.
                    Thread.sleep(16); // 约 60fps
                } catch (InterruptedException e) {
                    break;
                }
            }
        }).start();
    }
}

package com.pelmetra.qmloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.pelmetra.qmloader.callback.QmLoaderCallBack;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QmImageLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger served = new AtomicInteger();
    private final List<Headers> requestHeaders = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private File cacheDir;
    private byte[] redPng;

    static class Recorder implements QmLoaderCallBack {
        boolean success;
        Bitmap bitmap;
        Exception error;
        final List<Integer> progress = new ArrayList<>();

        @Override
        public void onSuccess(Bitmap bitmap) {
            this.success = true;
            this.bitmap = bitmap;
        }

        @Override
        public void onError(Exception e) {
            this.error = e;
        }

        @Override
        public void onProgress(int progress) {
            this.progress.add(progress);
        }
    }

    @Before
    public void setUp() throws IOException {
        redPng = png(Color.RED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            served.incrementAndGet();
            requestHeaders.add(exchange.getRequestHeaders());
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/red.png") ? redPng : path.equals("/big") ? new byte[22 << 20] : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        cacheDir = folder.newFolder("cache");
        QmImageLoader.init(new QmImageLoader.Builder(context)
                .threadCount(1)
                .memoryCacheSize(4 << 20)
                .diskCacheSize(1 << 20)
                .cacheDir(cacheDir)
                .globalHeaders(Collections.singletonMap("X-Global", "g"))
                .placeholderResId(android.R.drawable.ic_menu_add)
                .errorResId(android.R.drawable.ic_delete)
                .debug(true));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Bitmap bitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] png(int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private LoadRequest request(String source, Recorder recorder) {
        return QmImageLoader.getInstance().with(context).load(source).callback(recorder);
    }

    /** Runs what the loader posted to the main thread until the request has ended. */
    private static void await(Recorder recorder) throws InterruptedException {
        for (int i = 0; i < 1000 && !recorder.success && recorder.error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("request did not end", recorder.success || recorder.error != null);
    }

    private static int shownPixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void loadsAnHttpUrlWithHeadersAndProgress() throws Exception {
        ImageView view = new ImageView(context);
        Recorder recorder = new Recorder();
        Drawable placeholder = new ColorDrawable(Color.GRAY);

        request(url("/red.png"), recorder).placeholder(placeholder).error(android.R.drawable.ic_delete)
                .override(2, 2).headers(Collections.singletonMap("X-Request", "r")).into(view);
        assertSame(placeholder, view.getDrawable());
        await(recorder);

        assertNull(recorder.error);
        assertEquals("g", requestHeaders.get(0).getFirst("X-Global"));
        assertEquals("r", requestHeaders.get(0).getFirst("X-Request"));
        assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
        assertSame(recorder.bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertEquals(2, recorder.bitmap.getWidth());
        assertEquals(Color.RED, shownPixel(view));
    }

    @Test
    public void failedDownloadsShowTheErrorImage() throws Exception {
        ImageView view = new ImageView(context);
        Recorder recorder = new Recorder();
        Drawable error = new ColorDrawable(Color.BLACK);

        request(url("/missing.png"), recorder).placeholder(android.R.drawable.ic_menu_add).error(error).into(view);
        await(recorder);

        assertFalse(recorder.success);
        assertTrue(recorder.error.getMessage(), recorder.error.getMessage().contains("404"));
        assertSame(error, view.getDrawable());

        // 22 MiB that are no image: progress stays a percentage all the way, then decoding fails.
        Recorder big = new Recorder();
        request(url("/big"), big).into(new ImageView(context));
        await(big);
        assertNotNull(big.error);
        assertEquals(Integer.valueOf(100), big.progress.get(big.progress.size() - 1));
        for (int i = 1; i < big.progress.size(); i++) {
            assertTrue(big.progress.toString(), big.progress.get(i - 1) >= 0 && big.progress.get(i - 1) <= big.progress.get(i));
        }
    }

    @Test
    public void loadsLocalFilesByPathAndUri() throws Exception {
        File file = folder.newFile("red.png");
        Files.write(file.toPath(), redPng);
        for (String source : new String[] {file.getPath(), "file://" + file.getPath()}) {
            ImageView view = new ImageView(context);
            Recorder recorder = new Recorder();
            request(source, recorder).into(view);
            await(recorder);
            assertNull(source, recorder.error);
            assertEquals(source, Color.RED, shownPixel(view));
        }

        ImageView view = new ImageView(context);
        Recorder recorder = new Recorder();
        request(new File(folder.getRoot(), "none.png").getPath(), recorder).into(view);
        await(recorder);
        assertNotNull(recorder.error);
        assertEquals(android.R.drawable.ic_delete, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void loadsAResourceId() {
        ImageView view = new ImageView(context);
        Recorder recorder = new Recorder();

        QmImageLoader.getInstance().with(context).load(android.R.drawable.star_big_on).callback(recorder).into(view);

        assertTrue(recorder.success);
        assertSame(recorder.bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private File gif(String name, String hex) throws IOException {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void showsAnimatedAndStillGifsThroughImageDecoder() throws Exception {
        // 1x1 frames: a red one, and a blue one that follows it in the looping animation.
        String header = "47494638396101000100800000" + "ff00000000ff";
        String red = "21f904000a0000002c0000000001000100000202440100";
        String blue = "21f904000a0000002c00000000010001000002024c0100";
        File animated = gif("anim.gif", header + "21ff0b4e45545343415045322e300301000000" + red + blue + "3b");
        File still = gif("still.gif", header + red + "3b");

        for (File file : new File[] {animated, still}) {
            ImageView view = new ImageView(context);
            Recorder recorder = new Recorder();
            request(file.getPath(), recorder).into(view);
            await(recorder);

            assertNull(recorder.error);
            assertEquals(file == animated ? AnimatedImageDrawable.class : BitmapDrawable.class,
                    view.getDrawable().getClass());
        }
    }

    @Test
    public void secondLoadsComeFromMemoryThenDisk() throws Exception {
        Recorder first = new Recorder();
        request(url("/red.png"), first).into(new ImageView(context));
        await(first);
        assertEquals(1, cacheDir.listFiles().length);

        // From memory: success is told at once, before anything runs on the main thread.
        Recorder memory = new Recorder();
        request(url("/red.png"), memory).into(new ImageView(context));
        assertTrue(memory.success);
        QmImageLoader.getInstance().trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        Recorder trimmed = new Recorder();
        request(url("/red.png"), trimmed).into(new ImageView(context));
        assertTrue(trimmed.success);

        QmImageLoader.getInstance().clearMemoryCache();
        ImageView view = new ImageView(context);
        Recorder disk = new Recorder();
        request(url("/red.png"), disk).into(view);
        assertFalse(disk.success);
        await(disk);
        assertEquals(Color.RED, shownPixel(view));
        assertEquals(1, served.get());

        QmImageLoader.getInstance().trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        QmImageLoader.getInstance().clearDiskCache();
        assertEquals(0, cacheDir.listFiles().length);
        Recorder again = new Recorder();
        request(url("/red.png"), again).into(new ImageView(context));
        await(again);
        assertEquals(2, served.get());
    }

    @Test
    public void aCancelledRequestNoLongerLandsOnItsView() throws Exception {
        ImageView view = new ImageView(context);
        Recorder cancelled = new Recorder();
        Drawable placeholder = new ColorDrawable(Color.GRAY);
        request(url("/red.png"), cancelled).placeholder(placeholder).into(view);
        QmImageLoader.getInstance().cancelRequest(view);

        // One worker: once a later request has ended, the cancelled one has too.
        Recorder later = new Recorder();
        request(url("/missing.png"), later).into(new ImageView(context));
        await(later);

        assertEquals(2, served.get());
        assertFalse(cancelled.success);
        assertNull(cancelled.error);
        assertSame(placeholder, view.getDrawable());

        // A reused view: the disk decode of its old image ends after a newer image is shown.
        QmImageLoader.getInstance().clearMemoryCache();
        ImageView reused = new ImageView(context);
        request(url("/red.png"), new Recorder()).into(reused);
        QmImageLoader.getInstance().with(context).load(android.R.drawable.star_big_on).into(reused);
        Drawable newer = reused.getDrawable();
        Recorder last = new Recorder();
        request(url("/missing.png"), last).into(new ImageView(context));
        await(last);
        assertSame(newer, reused.getDrawable());
    }

    @Test
    public void getInstanceBeforeInitAsksForInit() throws Exception {
        ReflectionHelpers.setStaticField(QmImageLoader.class, "instance", null);
        assertThrows(IllegalStateException.class, QmImageLoader::getInstance);
    }

    private ImageView loadBitmap(int color) throws InterruptedException {
        ImageView view = new ImageView(context);
        Recorder recorder = new Recorder();
        LoadRequest request = QmImageLoader.getInstance().with(context).load(bitmap(color)).callback(recorder);
        assertTrue(request.getUri().toString(),
                request.getUri().toString().startsWith("content://com.pelmetra.qmloader.fileprovider/"));
        request.into(view);
        await(recorder);
        assertNull(recorder.error);
        return view;
    }

    /** One test: FileProvider keeps its paths in a static cache that outlives a test's files dir. */
    @Test
    public void loadsBitmapsThroughTheFileProviderEachWithItsOwnPixels() throws Exception {
        ImageView red = loadBitmap(Color.RED);
        assertEquals(Color.RED, shownPixel(red));

        ImageView blue = loadBitmap(Color.BLUE);
        assertEquals(Color.BLUE, shownPixel(blue));
        assertEquals(Color.RED, shownPixel(red));
    }
}

/*
 * Uploads generated images through ResourceUploader to a portal server started once for the class,
 * then checks where and how they were stored. A photo is written as PNG, sent as .jpg, and its
 * object key is built from category, owner id and md5; the test compares the item's URL, the
 * stored bytes and the served bytes. Private files are read only through a URL from
 * ReadAuthManager. Resources.aliOss switches uploads to the signed-put route, and the @After hook
 * turns it off again. Results arrive asynchronously, so upload and the read-auth checks poll
 * through await.
 */
package cn.valvofen.lib.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;

import cn.talrolor.lib.util.digest.Md5Utils;
import cn.valvofen.lib.resource.model.MediaCategory;
import cn.valvofen.lib.resource.model.OwnerType;
import cn.valvofen.lib.resource.model.ResourceItem;
import cn.valvofen.lib.resource.upload.UploadCallback;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import portal.PortalServer;
import portal.Resources;

/**
 * Image uploads after the app's start (UploadNode configured ResourceUploader with the portal's resource paths),
 * against the portal stand-in: token, storage, finish.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void portal() throws Exception {
        PortalServer.start();
    }

    @After
    public void localStorage() {
        Resources.aliOss = false;
    }

    /**
     * Polls every 10 ms for up to 15 seconds, idling the main looper each round so callbacks
     * posted to the main thread can run. It returns the first non-null value, and throws
     * AssertionError on timeout so a missing callback fails the test instead of hanging it.
     */
    private static <T> T await(Callable<T> result) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            T value = result.call();
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("no answer");
    }

    /** A photo as the picker hands it on: compressed before upload, as ".jpg". */
    private ResourceItem photo(MediaCategory category, int color) throws Exception {
        // The color is part of the file name, so each test writes its own source file rather than
        // overwriting another test's.
        File file = new File(app.getFilesDir(), "photo-" + color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ResourceItem item = new ResourceItem("photo", "", OwnerType.USER, category, true, file.getPath(), true);
        // The extension set here ends the object key, for example app/public/user-7/<md5>.jpg,
        // even though the source file on disk is a PNG.
        item.setFileExtension(".jpg");
        return item;
    }

    /** Uploads and waits for the result. */
    private static boolean upload(Application app, ResourceItem item) throws Exception {
        // A Boolean wrapper rather than a primitive lets null mean that no answer has arrived yet,
        // which is what await waits past.
        final AtomicReference<Boolean> result = new AtomicReference<>();
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onProgress(@NonNull ResourceItem task, float progress) {
            }

            @Override
            public void onComplete(boolean success, @NonNull ResourceItem task) {
                result.set(success);
            }
        };
        // user-7 becomes the owner segment of every key the tests expect, as in
        // app/public/user-7/.
        new ResourceUploader(app, "user-7", callback).upload(item);
        return await(result::get);
    }

    /**
     * Any status other than 200 yields null, so callers assert refusal with assertNull. Otherwise
     * the body is copied in 8 KB chunks until read returns -1.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void anUploadedImageLandsWithItsMd5AndItsUrlServesTheSameBytes() throws Exception {
        ResourceItem item = photo(MediaCategory.PUBLIC_RESOURCE, Color.BLUE);
        assertTrue(upload(app, item));

        String key = "app/public/user-7/" + item.getMd5() + ".jpg";
        assertEquals("http://" + System.getProperty("app.host") + "/localoss/files/" + key, item.getUrl());
        byte[] stored = Resources.object(key);
        assertNotNull(stored);
        assertArrayEquals(stored, get(item.getUrl()));
        File kept = new File(app.getCacheDir(), "kept.jpg");
        try (OutputStream out = new FileOutputStream(kept)) {
            out.write(stored);
        }
        // Md5Utils hashes a file path, so the stored bytes are written out first. Matching the
        // item's md5 shows the key was named after the bytes actually stored.
        assertEquals(item.getMd5(), Md5Utils.getFileMd5(kept.getPath()));
        // the compressed copy was a temporary file
        assertFalse(new File(item.getTargetFilePath()).exists());
        assertNotNull(item.getResourceId());
    }

    @Test
    public void aPrivateImageIsReadOnlyThroughItsReadAddress() throws Exception {
        ResourceItem item = photo(MediaCategory.PRIVATE_RESOURCE, Color.RED);
        assertTrue(upload(app, item));
        // For a private object, the plain URL answers with a non-200 status, which get turns into
        // null.
        assertNull(get(item.getUrl()));

        final AtomicReference<String> accessUrl = new AtomicReference<>();
        // Read access is requested by file name, md5 plus .jpg, and the callback receives that
        // name and a read URL.
        ReadAuthManager.getInstance().requestReadAuth(item.getMd5() + ".jpg", (name, url) -> accessUrl.set(url));
        assertArrayEquals(Resources.object("app/private/user-7/" + item.getMd5() + ".jpg"), get(await(accessUrl::get)));

        final AtomicReference<String> missing = new AtomicReference<>();
        // An unknown name comes back with a null URL; string concatenation renders it as null,
        // giving none.jpg=null.
        ReadAuthManager.getInstance().requestReadAuth("none.jpg", (name, url) -> missing.set(name + "=" + url));
        assertEquals("none.jpg=null", await(missing::get));
    }

    @Test
    public void theOssRouteStoresTheObjectThroughTheSignedPut() throws Exception {
        // Switches the server to the signed-put storage route; the @After hook switches it back
        // for the next test.
        Resources.aliOss = true;
        ResourceItem item = photo(MediaCategory.PUBLIC_RESOURCE, Color.GREEN);
        assertTrue(upload(app, item));
        String key = "app/public/user-7/" + item.getMd5() + ".jpg";
        assertEquals("https://" + Resources.BUCKET + "." + System.getProperty("app.host") + "/oss/app/public/user-7/" + item.getMd5()
                + ".jpg", item.getUrl());
        assertNotNull(Resources.object(key));
    }

    @Test
    public void aFileTheStorageRefusesOrAnItemWithoutSourceFails() throws Exception {
        // an md5 set beforehand is kept, and the storage keeps only a file of the declared md5
        ResourceItem wrongHash = photo(MediaCategory.PUBLIC_RESOURCE, Color.BLACK);
        wrongHash.setMd5("00000000000000000000000000000000");
        assertFalse(upload(app, wrongHash));
        assertNull(Resources.object("app/public/user-7/00000000000000000000000000000000.jpg"));

        // An item with an empty source path fails without a URL ever being assigned.
        ResourceItem noPath = new ResourceItem("photo", "", OwnerType.USER, MediaCategory.PUBLIC_RESOURCE, true, "", true);
        assertFalse(upload(app, noPath));
        assertNull(noPath.getUrl());
    }
}

/*
 * Loads cached values saved as serialized objects on external storage into an in-memory string
 * map. loadCache reads two named files, PUBKEY and Denrandom, through readObject and copies one
 * entry from each into the caller's map. readObject builds the file path from the SD card root,
 * the user id, the device id and an index, then opens it through openCacheStream. That stream
 * resolves only HashMap and String classes. Every failure becomes a null result, which loadCache
 * simply skips.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

/**
 * &#x7A0B;&#x5E8F;&#x7BA1;&#x7406;&#x9759;&#x6001;&#x6301;&#x4E45;&#x5316;&#x6570;&#x636E;&#x7C7B;
 */
public class PersistentStore {

    /**
     * 从存储卡上读取缓存对象
     */
    private synchronized static Object readObject(Context context, String userId, String name, String deviceId, int index) {
        // With no SD card path there is nowhere to look, so the cache counts as absent rather than
        // failing.
        String sdcardPath = SdkStorageUtils.getSdCardPath();
        if (null == sdcardPath) {
            return null;
        }
        String quateTixAppPath = sdcardPath + File.separator + "Android";
        // Example: userId "u1", deviceId "d", index 0 and name "PUBKEY" give
        // <sdcard>/Android/u1/d0/PUBKEY.Data.
        String path =  quateTixAppPath + File.separator + userId + File.separator + deviceId + index;
        File file = new File(path + File.separator + name + ".Data");
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fileIn = new FileInputStream(file);
             ObjectInputStream objectIn = openCacheStream(fileIn)) {
            Object result = objectIn.readObject();
            return result;
        } catch (IOException i) {
            return null;
        } catch (ClassNotFoundException aE) {
            return null;
        }
    }

    /**
     * 打开缓存对象流, 仅接受缓存数据所用的类型
     */
    private static ObjectInputStream openCacheStream(InputStream in) throws IOException {
        // Overriding resolveClass checks each class named in the stream before it is loaded, so
        // only a HashMap and its String contents can be rebuilt.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String className = desc.getName();
                if (!HashMap.class.getName().equals(className) && !String.class.getName().equals(className)) {
                    throw new InvalidClassException(className, "unexpected class");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Only non-empty maps are copied. The PUBKEY value goes under "PUBKEY" + deviceId + index, and
     * the Denrandom value goes under both its indexed key and the plain key "Denrandom", so the
     * last call wins for the plain key.
     */
    public static void loadCache(Context context, String userId, String appId, String deviceId, int index, Map<String, String> cache) {
        HashMap data;
        data = (HashMap) readObject(context, userId, "PUBKEY", deviceId, index);
        if (data != null && data.size() > 0) {
            ((Map) cache).put("PUBKEY" + deviceId + index, data.get("PUBKEY"));
        }

        data = (HashMap) readObject(context, userId, "Denrandom", deviceId, index);
        if (data != null && data.size() > 0) {
            ((Map) cache).put("Denrandom" + deviceId + index, data.get("Denrandom"));
            ((Map) cache).put("Denrandom", data.get("Denrandom"));
        }
    }
}

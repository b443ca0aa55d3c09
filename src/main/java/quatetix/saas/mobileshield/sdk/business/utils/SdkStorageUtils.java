/*
 * Static helpers for on-device storage, built around one serialized HashMap of strings per device
 * directory, kept at Android/<package>/Data/Data/<deviceType>/sdkgenerate.Data on external
 * storage. The entry save methods build a small map and pass it to saveObjectMap, which reads the
 * existing map through readKeyMapFile, overlays the new entries and rewrites the file. Entries
 * missing from that map are looked up in separate per-key files through readObjectFromFile, after
 * which loadEntry and getYmDataEntries write the older data into the merged map. Both file readers
 * use a stream that accepts only HashMap and String classes. The rest converts hex, Base64 and
 * little-endian ints, pads hashes, builds IDs and hashes entries of the app's APK.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import lib.security.codec.cipher.KeyedCipher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;

public class SdkStorageUtils {
    /**
     * Shared sequence number for buildUniqueId; being static, it carries across every call in the
     * process.
     */
    public static int counter = 0;
    /**
     * Tag strings for stored entries; the methods below spell the same values as literals, so
     * changing a constant here alone does not change the keys on disk.
     */
    public static final String ymDataTag = "YMDATA";
    static final String pubKeyTag = "PUBKEY";
    static final String androidIdTag = "ANDROIDID";
    static final String denRandomTag = "Denrandom";
    static final String signCertTag = "SignCert";

    /**
     * Returns null unless external storage reports the "mounted" state; every storage path in this
     * class starts here, so without it reads give null, hasKeyFiles gives false and saves return
     * false.
     */
    public static String getSdCardPath() {
        File sDCardDir = "mounted".equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory() : null;
        return sDCardDir != null ? sDCardDir.getAbsolutePath() : null;
    }

    /**
     * Turns each byte into two lowercase hex digits, adding a leading zero below 0x10, so {0x0A,
     * 0xFF} gives "0aff". Null or empty input returns null, not an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(bytes[i] & 255);
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex);
            }
            return builder.toString();
        } else {
            return null;
        }
    }

    /**
     * Reads pairs of digits after uppercasing, so "0aFf" gives {0x0A, 0xFF}; an odd trailing digit
     * is dropped because len is the length halved. Null or empty input returns null.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] bytes;
        if (hexString != null && !"".equals(hexString)) {
            hexString = hexString.toUpperCase(Locale.ROOT);
            int len = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            bytes = new byte[len];

            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                bytes[i] = (byte) (hexDigitValue(hexChars[pos]) << 4 | hexDigitValue(hexChars[pos + 1]));
            }
        } else {
            bytes = null;
        }

        return bytes;
    }

    /**
     * A digit's value is its index in the uppercase digit string, which is why hexToBytes
     * uppercases first.
     */
    private static byte hexDigitValue(char hexDigit) {
        return (byte) "0123456789ABCDEF".indexOf(hexDigit);
    }

    /**
     * Flag 2 is Base64.NO_WRAP; input that fails to decode yields null instead of an exception.
     */
    public static byte[] base64Decode(String base64Str) {
        byte result[];
        try {
            result = Base64.decode(base64Str, 2);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Also NO_WRAP, so the output has no line breaks and matches what base64Decode expects.
     */
    public static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, 2);
    }

    /**
     * Creates the file when missing, then overwrites any earlier contents with the bytes;
     * createNewFile throws if the parent directory does not exist.
     */
    public static void writeBytesToFile(byte[] bytes, String sFileName) throws Exception {
        File file = new File(sFileName);
        if (!file.exists()) {
            boolean is_create_ok = file.createNewFile();
            if (!is_create_ok) {
                throw new Exception("create file failed");
            }
        }
        FileOutputStream fStream = new FileOutputStream(file);
        fStream.write(bytes);
        fStream.close();
    }

    /**
     * Builds "MS" + caName + the last 10 hex digits of a BusinessModelSM2impl digest of the
     * Android ID; for caName "CA1" and uppercase digest hex ending "0123456789" the result is
     * "MSCA10123456789". Missing arguments or any exception give null.
     */
    public static String generateDeviceId(Context context, String deviceType, String caName) {
        if (context != null && caName != null && !"".equals(caName) && deviceType != null && !"".equals(deviceType)) {
            // A saved ID for this deviceType takes priority, so once one is stored the same input
            // is hashed on every call.
            String androidId = loadAndroidId(context, deviceType);
            if (isNullOrEmpty(androidId)) {
                // When nothing is saved, getAndroidId's return value, including any package-name
                // suffix it adds, is what gets saved and hashed.
                androidId = getAndroidId(context, deviceType);
                saveAndroidId(context, deviceType, androidId);
            }

            try {
                BusinessModelSM2impl model = new BusinessModelSM2impl(context, "", "");
                byte[] sm2hash = model.digest(androidId.getBytes());
                String sm2 = bytesToHex(sm2hash).toUpperCase();
                // substring needs at least 10 hex digits, so the digest must be 5 or more bytes
                // long.
                return "MS" + caName + sm2.substring(sm2.length() - 10, sm2.length());
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns "" for a null context; otherwise the saved ID for deviceType, or the system
     * android_id setting, which is then saved.
     */
    public static String getAndroidId(Context context, String deviceType) {
        if (context == null) {
            return "";
        } else {
            boolean isBID = false;
            try {
                // A missing or unreadable did_with_name resource leaves the flag false.
                isBID = context.getResources().getBoolean(R.bool.did_with_name);
            } catch (Exception e) {
            }

            String androidId = loadAndroidId(context, deviceType);
            if (isNullOrEmpty(androidId)) {
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                saveAndroidId(context, deviceType, androidId);
            }

            // The package-name suffix goes only on the returned value; the copy saved just above
            // stays without it.
            if (isBID) {
                androidId = androidId + context.getPackageName();
            }

            return androidId;
        }
    }

    /**
     * Copies the PUBKEY and Denrandom values of one key kind from the per-key files into entries
     * under tag + pubType + pubNum, e.g. "PUBKEYRSA2048"; the files keep the value under the bare
     * tag, and a missing or empty file adds nothing.
     */
    private static void copyKeyEntries(Context context, String deviceType, String pubType, int pubNum, Map<String, String> entries) {
        Object o = readObjectFromFile(context, deviceType, "PUBKEY", pubType, pubNum);
        Map<String, String> mapObj = null != o ? (HashMap<String, String>) o : null;
        if (mapObj != null && mapObj.size() > 0) {
            entries.put("PUBKEY" + pubType + pubNum, (String) mapObj.get("PUBKEY"));
        }

        o = readObjectFromFile(context, deviceType, "Denrandom", pubType, pubNum);
        mapObj = null != o ? (HashMap<String, String>) o : null;
        if (mapObj != null && mapObj.size() > 0) {
            entries.put("Denrandom" + pubType + pubNum, (String) mapObj.get("Denrandom"));
        }

    }

    static boolean isNullOrEmpty(String key) {
        return key == null || key.isEmpty();
    }

    /**
     * Lists subdirectory names under the data root, which are the deviceType values saveObjectMap
     * writes under; plain files are skipped. Returns null when storage is not mounted or the
     * directory cannot be listed.
     */
    public static List<String> listDataDirNames(Context context) {
        String sdCardPath = getSdCardPath();
        if (sdCardPath == null) {
            return null;
        } else {
            List<String> dataDirNames = new ArrayList();

            String dataPath = sdCardPath
                    + File.separator + "Android"
                    + File.separator + getPackageNameOrDefault(context)
                    + File.separator + "Data"
                    + File.separator + "Data";

            File parentFile = new File(dataPath);
            File[] dirFiles = parentFile.listFiles();
            if (null == dirFiles) {
                return null;
            } else {
                File[] files = parentFile.listFiles();
                int count = files.length;

                for (int index = 0; index < count; ++index) {
                    File dirFile = files[index];
                    if (dirFile.isDirectory()) {
                        dataDirNames.add(dirFile.getName());
                    }
                }

                return dataDirNames;
            }
        }
    }

    /**
     * Returns the whole merged map for deviceType, or null when there is no readable map file.
     */
    public static Map<Object, Object> readKeyMap(Context context, String deviceType) {
        Object o = readKeyMapFile(context, deviceType);
        Map<Object, Object> mapObj = null != o ? (Map<Object, Object>) o : null;
        return mapObj;
    }

    /**
     * Passes one map through PersistentStore.loadCache for the three key kinds used across this
     * class, SM2 256 and RSA 1024 and 2048, so every call adds into the same result.
     */
    public static Map<String, String> collectKeyEntries(Context context, String deviceType, String pubType) {
        Map<String, String> entries = new HashMap();
        PersistentStore.loadCache(context, deviceType, pubType, "SM2", 256, entries);
        PersistentStore.loadCache(context, deviceType, pubType, "RSA", 1024, entries);
        PersistentStore.loadCache(context, deviceType, pubType, "RSA", 2048, entries);
        return entries;
    }

    /**
     * The key is deviceType + tag, merged into the deviceType map file without removing other
     * entries.
     */
    public static boolean saveEntry(Context context, String deviceType, String value, String tag) {
        Map<String, String> map = new HashMap();
        map.put(deviceType + tag, value);
        return saveObjectMap(context, deviceType, map);
    }

    /**
     * True when Denrandom.Data and PUBKEY.Data both sit directly in the device directory, or when
     * sdkgenerate.Data exists; && binds before ||, so the merged file alone is enough.
     */
    static boolean hasKeyFiles(Context context, String deviceType, String sm2aa_caname, int sm2AaCanameForkeynum) {
        String sdCardPath = getSdCardPath();
        if (sdCardPath == null) {
            return false;
        } else {

            String dataPath = sdCardPath
                    + File.separator + "Android"
                    + File.separator + getPackageNameOrDefault(context)
                    + File.separator + "Data"
                    + File.separator + "Data"
                    + File.separator + deviceType
                    + File.separator;

            File denRandomFile = new File(dataPath + File.separator + "Denrandom" + ".Data");
            File pubKeyFile = new File(dataPath + File.separator + "PUBKEY" + ".Data");
            File keyMapFile = new File(dataPath + File.separator + "sdkgenerate" + ".Data");
            return denRandomFile.exists() && pubKeyFile.exists() || keyMapFile.exists();
        }
    }

    /**
     * Gathers the Android ID and the per-key PUBKEY and Denrandom values for SM2 256, RSA 1024 and
     * RSA 2048, then merges them in one saveObjectMap call. ANDROIDID here is getAndroidId's
     * return value, so it carries the package-name suffix when that resource flag is set.
     */
    public static boolean saveDeviceKeys(Context context, String deviceType) {
        Map<String, String> dataMap = new HashMap();
        String androidId = getAndroidId(context, deviceType);
        dataMap.put("ANDROIDID", androidId);
        copyKeyEntries(context, deviceType, "SM2", 256, dataMap);
        copyKeyEntries(context, deviceType, "RSA", 1024, dataMap);
        copyKeyEntries(context, deviceType, "RSA", 2048, dataMap);
        saveObjectMap(context, deviceType, dataMap);
        return true;
    }

    /**
     * Null when the map file is missing or has no ANDROIDID entry.
     */
    static String loadAndroidId(Context context, String deviceType) {
        Object o = readKeyMapFile(context, deviceType);
        Map<String, String> map = null != o ? (HashMap<String, String>) o : null;
        return map != null ? (String) map.get("ANDROIDID") : null;
    }

    /**
     * Returns the whole merged map when it already has a deviceType + caName entry; otherwise
     * reads the YMDATA file stored under caName + "256" and returns that map as read, or null.
     */
    public static HashMap<String, String> getYmDataEntries(Context context, String deviceType, String caName) {
        Object o = readKeyMapFile(context, deviceType);
        HashMap<String, String> keyMap = null != o ? (HashMap<String, String>) o : null;
        if (keyMap != null && keyMap.size() > 0 && keyMap.containsKey(deviceType + caName)) {
            return keyMap;
        }

        // Fall back to the legacy per-key file and merge it into the key map
        o = readObjectFromFile(context, deviceType, "YMDATA", caName, 256);
        HashMap<String, String> mapObj = null != o ? (HashMap<String, String>) o : null;
        if (mapObj != null && mapObj.size() > 0) {
            // Later calls can then be served from the merged map, provided this map holds the
            // deviceType + caName key.
            saveObjectMap(context, deviceType, mapObj);
        }
        return mapObj;
    }

    static HashMap<String, String> getPubKeyEntries(Context context, String deviceType, String pubType, int pubNum) {
        return loadEntry(context, "PUBKEY", deviceType, pubType, pubNum);
    }

    static HashMap<String, String> getDenRandomEntries(Context context, String deviceType, String pubType, int pubNum) {
        return loadEntry(context, "Denrandom", deviceType, pubType, pubNum);
    }

    static HashMap<String, String> getSignCertEntries(Context context, String deviceType, String pubType, int pubNum) {
        return loadEntry(context, "SignCert", deviceType, pubType, pubNum);
    }

    /**
     * Callers read the result by entryType + pubType + pubNum: a hit in the merged map returns the
     * whole map, while a per-key file yields a new map holding only that key, taken from the
     * file's bare entryType entry. Neither source gives null or an empty map.
     */
    private static HashMap<String, String> loadEntry(Context context, String entryType, String deviceType, String pubType, int pubNum) {
        HashMap<String, String> retMap = new HashMap();
        Object o = readKeyMapFile(context, deviceType);
        HashMap<String, String> keyMap = null != o ? (HashMap<String, String>) o : null;
        if (keyMap != null && keyMap.size() > 0 && keyMap.containsKey(entryType + pubType + pubNum)) {
            return keyMap;
        } else {
            o = readObjectFromFile(context, deviceType, entryType, pubType, pubNum);
            HashMap<String, String> mapObj = null != o ? (HashMap<String, String>) o : null;
            if (mapObj != null && mapObj.size() > 0) {
                retMap.put(entryType + pubType + pubNum, (String) mapObj.get(entryType));
                // Writes PUBKEY and Denrandom for the three key kinds into the merged map, so
                // later lookups of those reach the first branch; SignCert values are not copied by
                // it and keep coming from the per-key file.
                saveDeviceKeys(context, deviceType);
                return retMap;
            } else {
                return mapObj;
            }
        }
    }

    /**
     * Stored under "PUBKEY" + caName + keyNum, the key loadEntry checks when caName is passed as
     * pubType, e.g. "PUBKEYSM2256".
     */
    static boolean savePubKey(Context context, String deviceType, String pubKey, String caName, int keyNum) {
        Map<String, String> dataMap = new HashMap();
        dataMap.put("PUBKEY" + caName + keyNum, pubKey);
        return saveObjectMap(context, deviceType, dataMap);
    }

    /**
     * Same key scheme as savePubKey with the Denrandom tag; the value is stored as given.
     */
    static boolean saveDenRandom(Context context, String deviceType, String denRandomBase64, String caName, int keyNum) {
        Map<String, String> dataMap = new HashMap();
        dataMap.put("Denrandom" + caName + keyNum, denRandomBase64);
        return saveObjectMap(context, deviceType, dataMap);
    }

    /**
     * Same key scheme with the SignCert tag, readable through getSignCertEntries.
     */
    static boolean saveSignCert(Context context, String deviceType, String signCert, String caName, int keyNum) {
        Map<String, String> dataMap = new HashMap();
        dataMap.put("SignCert" + caName + keyNum, signCert);
        return saveObjectMap(context, deviceType, dataMap);
    }

    /**
     * Replaces only the ANDROIDID entry of the deviceType map; saveObjectMap keeps every other
     * entry.
     */
    static boolean saveAndroidId(Context context, String deviceType, String androidId) {
        Map<String, String> dataMap = new HashMap();
        dataMap.put("ANDROIDID", androidId);
        return saveObjectMap(context, deviceType, dataMap);
    }

    /**
     * Builds a block of the modulus length, bits rounded up to bytes: 00 01, a run of FF, 00, then
     * the hash at the end. For 1024 bits and a 32-byte hash: 128 bytes, FF at indexes 2 to 94, 00
     * at 95, hash at 96 to 127. The hash must be at most the byte length minus 3 to keep the 00 01
     * header.
     */
    static byte[] padForRsa(byte[] hash, int modulusLengthInBits) {
        int modulusLengthInBytes = (modulusLengthInBits + 7) / 8;
        byte[] result = new byte[modulusLengthInBytes];
        result[0] = 0;
        result[1] = 1;

        int padLength;
        for (padLength = 2; padLength < modulusLengthInBytes - hash.length - 1; ++padLength) {
            result[padLength] = -1;
        }

        result[modulusLengthInBytes - hash.length - 1] = 0;
        System.arraycopy(hash, 0, result, modulusLengthInBytes - hash.length, hash.length);
        return result;
    }

    /**
     * Reverses padForRsa: needs a 00 01 header, skips the FF run, needs a 00 separator and returns
     * every byte after it. For the 128-byte example above, i stops at 95 and the 32 hash bytes
     * come back; a wrong header or separator gives null.
     */
    static byte[] unpadRsa(byte[] data) {
        if (data[1] == 1 && data[0] == 0) {
            int i;
            for (i = 2; data[i] == -1; ++i) {
            }

            if (data[i] != 0) {
                return null;
            } else {
                int l = data.length - i - 1;
                byte[] hash = new byte[l];
                System.arraycopy(data, i + 1, hash, 0, l);
                return hash;
            }
        } else {
            return null;
        }
    }

    /**
     * Same bytes as intToLittleEndianBytes, lowest first: 0x01020304 becomes {04, 03, 02, 01}.
     */
    public static byte[] intToLeByteArray(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Reads the first four bytes as a little-endian int; shorter input throws
     * BufferUnderflowException.
     */
    public static int bytesToIntLittleEndian(byte[] intBytes) {
        return ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Shifts each 8-bit slice down and keeps its low byte, lowest byte at index 0.
     */
    public static byte[] intToLittleEndianBytes(int value) {
        byte[] valueBytes = new byte[4];

        for (int i = 0; i < 4; ++i) {
            int offset = i * 8;
            valueBytes[i] = (byte) (value >> offset & 255);
        }

        return valueBytes;
    }

    /**
     * Masking with 255 stops negative bytes from sign-extending, so {0xFF, 0, 0, 0} gives 255 and
     * not -1; the input needs at least four bytes.
     */
    public static int fromLittleEndianBytes(byte[] valueBytes) {
        int value = 0;

        for (int i = 0; i < 4; ++i) {
            int offset = i * 8;
            value |= (valueBytes[i] & 255) << offset;
        }

        return value;
    }

    /**
     * Prepends zeros up to the length, so ("7", 4) gives "0007"; longer strings come back
     * unchanged.
     */
    public static String padLeft(String strToPad, int length) {
        String newStr = strToPad;

        while (newStr.length() < length) {
            newStr = "0" + newStr;
        }

        return newStr;
    }

    /**
     * Builds deviceType_caName_millis_NNNN with the zero-padded counter, which runs 1 to 9999 and
     * then resets to 0; the first call gives "0001", and two calls in one millisecond match only
     * if a multiple of 10000 calls separates them.
     */
    public static String buildUniqueId(String deviceType, String caName) {
        String uniqueID = "";
        if (counter == 9999) {
            counter = 0;
        } else {
            ++counter;
        }

        uniqueID = uniqueID + deviceType;
        uniqueID = uniqueID + "_";
        uniqueID = uniqueID + caName;
        uniqueID = uniqueID + "_";
        uniqueID = uniqueID + System.currentTimeMillis();
        uniqueID = uniqueID + "_";
        uniqueID = uniqueID + padLeft(counter + "", 4);
        return uniqueID;
    }

    /**
     * Joins Build.MODEL and Build.VERSION.RELEASE with an underscore; results over 255 characters
     * are cut to their first 254.
     */
    public static String getDeviceModelInfo() {
        String buildDescription = "";
        buildDescription = buildDescription + Build.MODEL;
        buildDescription = buildDescription + "_";
        buildDescription = buildDescription + Build.VERSION.RELEASE;
        if (buildDescription.length() > 255) {
            buildDescription = buildDescription.substring(0, 254);
        }

        return buildDescription;
    }

    /**
     * Opens the app's own APK as a zip and returns the SHA-512 digest of the named entry. A
     * missing or directory entry, or a digest failure, gives null, while failing to open the APK
     * throws IOException.
     */
    static byte[] hashApkEntry(Context context, String entryName) throws IOException {
        ZipFile apkFile = new ZipFile(context.getPackageCodePath());
        byte[] bytes = null;
        ZipEntry sigEntry = apkFile.getEntry(entryName);
        if (sigEntry != null && !sigEntry.isDirectory()) {
            InputStream inputStream = apkFile.getInputStream(sigEntry);

            try {
                bytes = digestStream(inputStream, "SHA-512");
            } catch (Exception e) {
                return null;
            }
        }

        return bytes;
    }

    /**
     * Returns the entry's text with line breaks removed, since readLine strips them. A missing or
     * directory entry gives "", and an entry whose size is 0 or unknown (-1) is not read and also
     * gives "".
     */
    static String readApkEntryText(Context context, String entryName) throws IOException {
        StringBuilder sb = new StringBuilder();
        ZipFile apkFile = new ZipFile(context.getPackageCodePath());
        ZipEntry sigEntry = apkFile.getEntry(entryName);
        String str = "";
        if (sigEntry != null && !sigEntry.isDirectory()) {
            if (sigEntry.getSize() > 0L) {
                BufferedReader br = new BufferedReader(new InputStreamReader(apkFile.getInputStream(sigEntry)));

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
            }

            str = sb.toString();
        }

        return str;
    }

    /**
     * Feeds the stream to the digest in 1024-byte chunks until read returns no data, then closes
     * the stream before returning the digest.
     */
    private static byte[] digestStream(InputStream stream, String hashAlg) throws IOException, NoSuchAlgorithmException {
        byte[] buffer = new byte[1024];
        MessageDigest messageDigest = MessageDigest.getInstance(hashAlg);

        int len;
        while ((len = stream.read(buffer)) > 0) {
            messageDigest.update(buffer, 0, len);
        }

        stream.close();
        return messageDigest.digest();
    }

    /**
     * Both cipher helpers set up KeyedCipher identically, the given key and setMode(false), and
     * differ only in calling encrypt or decrypt.
     */
    static String encryptWithKey(String str, String key) {
        KeyedCipher encoder = new KeyedCipher();
        encoder.setKey(key);
        encoder.setMode(false);
        return encoder.encrypt(str);
    }

    static String decryptWithKey(String str, String key) {
        KeyedCipher decoder = new KeyedCipher();
        decoder.setKey(key);
        decoder.setMode(false);
        return decoder.decrypt(str);
    }

    /**
     * Read-modify-write of Android/<package>/Data/Data/<key>/sdkgenerate.Data: the stored map is
     * loaded, savedObj's entries are put over it, so a duplicate key takes the new value, and the
     * whole map is written back. savedObj must be a Map of String to String. static synchronized
     * shares the class lock with the other file methods, so saves in one process do not
     * interleave.
     */
    public static synchronized boolean saveObjectMap(Context context, String key, Object savedObj) {
        ObjectOutputStream outStream = null;
        FileOutputStream fileOutputStream = null;

        boolean result;
        try {
            String sdCardPath = getSdCardPath();
            if (sdCardPath != null) {
                String dataPath = sdCardPath
                        + File.separator + "Android"
                        + File.separator + getPackageNameOrDefault(context)
                        + File.separator + "Data"
                        + File.separator + "Data";

                String devicePath = dataPath + File.separator + key;
                File filePath = new File(devicePath);
                // False when the device directory neither exists nor can be created.
                if (filePath.exists() || filePath.mkdirs()) {
                    File file = new File(devicePath + File.separator + "sdkgenerate" + ".Data");
                    if ((file.exists() || file.createNewFile()) == true) {
                        // Merge the new entries into the existing key map
                        Map<String, String> keyMap = new HashMap();
                        // The class lock is already held here; it is reentrant, so this
                        // synchronized read does not block.
                        Object hasKeyMap = readKeyMapFile(context, key);
                        Map<String, String> keyMapObj = null != hasKeyMap ? (Map<String, String>) hasKeyMap : null;
                        if (keyMapObj != null) {
                            keyMap.putAll(keyMapObj);
                        }

                        // Starting from the old entries keeps everything savedObj does not name;
                        // opening the FileOutputStream next truncates the file, so the read must
                        // come first.
                        keyMap.putAll((Map<? extends String, ? extends String>) savedObj);
                        fileOutputStream = new FileOutputStream(file);
                        outStream = new ObjectOutputStream(fileOutputStream);
                        outStream.writeObject(keyMap);
                        outStream.flush();
                        return true;
                    }

                    return false;
                }

                result = false;
                return result;
            }

            result = false;
        } catch (IOException e) {
            return false;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }

        }

        return result;
    }

    /**
     * Reads the merged map for deviceType. Null when storage is not mounted, the file is missing
     * or deserialization fails, including a class rejected by the filtered stream, since
     * InvalidClassException is an IOException.
     */
    private static synchronized Object readKeyMapFile(Context context, String deviceType) {
        String sdCardPath = getSdCardPath();
        if (sdCardPath == null) {
            return null;
        } else {
            String dataPath = sdCardPath
                    + File.separator + "Android"
                    + File.separator + getPackageNameOrDefault(context)
                    + File.separator + "Data"
                    + File.separator + "Data";

            String devicePath = dataPath + File.separator + deviceType;
            File sdkFile = new File(devicePath + File.separator + "sdkgenerate" + ".Data");
            if (sdkFile.exists()) {
                Object localObject = null;
                FileInputStream fileInputStream = null;
                ObjectInputStream objectInputStream = null;

                try {
                    fileInputStream = new FileInputStream(sdkFile);
                    objectInputStream = openMapInputStream(fileInputStream);
                    localObject = objectInputStream.readObject();
                    fileInputStream.close();
                    objectInputStream.close();
                    Object objectStream = localObject;
                    return objectStream;
                } catch (IOException e) {
                } catch (ClassNotFoundException e) {
                    return null;
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                        }
                    }

                    if (objectInputStream != null) {
                        try {
                            objectInputStream.close();
                        } catch (IOException e) {
                        }
                    }

                }

                return null;
            } else {
                return null;
            }
        }
    }

    /**
     * Writes savedObj alone, replacing any earlier contents, to
     * <dataDirName>/<pubType><pubNum>/<dataType>.Data under the same root as saveObjectMap,
     * creating directories as needed; storage, directory or IO failure gives false.
     */
    private static synchronized boolean saveObjectToFile(Context context, String dataDirName, Object savedObj, String dataType, String pubType, int pubNum) {
        ObjectOutputStream outStream = null;
        FileOutputStream fileOutputStream = null;

        boolean result;
        try {
            String sdCardPath = getSdCardPath();
            if (sdCardPath != null) {
                String dataPath = sdCardPath
                        + File.separator + "Android"
                        + File.separator + getPackageNameOrDefault(context)
                        + File.separator + "Data"
                        + File.separator + "Data";

                String devicePath = dataPath + File.separator + dataDirName;
                String keyPath = devicePath + File.separator + pubType + pubNum;
                File filePath = new File(keyPath);
                if (!filePath.exists() && !filePath.mkdirs()) {
                    result = false;
                    return result;
                }

                File file = new File(keyPath + File.separator + dataType + ".Data");
                if (file.exists() || file.createNewFile()) {
                    fileOutputStream = new FileOutputStream(file);
                    outStream = new ObjectOutputStream(fileOutputStream);
                    outStream.writeObject(savedObj);
                    outStream.flush();
                    return true;
                }

                return false;
            }

            result = false;
        } catch (IOException e) {
            return false;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }

        }

        return result;
    }

    // Reads a per-key file from the Android/Data/Data/<package> layout
    private static synchronized Object readObjectFromFile(Context context, String IMEINumber, String dataType, String pubType, int pubNum) {
        // Null under the same conditions as readKeyMapFile; the file sits at
        // <IMEINumber>/<pubType><pubNum>/<dataType>.Data below this root.
        String sdCardPath = getSdCardPath();
        if (sdCardPath == null) {
            return null;
        } else {
            String dataPath = sdCardPath
                    + File.separator + "Android"
                    + File.separator + "Data"
                    + File.separator + "Data"
                    + File.separator + getPackageNameOrDefault(context);

            String devicePath = dataPath + File.separator + IMEINumber;
            String keyPath = devicePath + File.separator + pubType + pubNum;
            File file = new File(keyPath + File.separator + dataType + ".Data");
            if (file.exists()) {
                Object localObject = null;
                FileInputStream fileInputStream = null;
                ObjectInputStream objectInputStream = null;

                try {
                    fileInputStream = new FileInputStream(file);
                    objectInputStream = openMapInputStream(fileInputStream);
                    localObject = objectInputStream.readObject();
                    fileInputStream.close();
                    objectInputStream.close();
                    Object objectStream = localObject;
                    return objectStream;
                } catch (IOException e) {
                } catch (ClassNotFoundException e) {
                    return null;
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                        }
                    }

                    if (objectInputStream != null) {
                        try {
                            objectInputStream.close();
                        } catch (IOException e) {
                        }
                    }

                }

                return null;
            } else {
                return null;
            }
        }
    }

    /**
     * Allows only class descriptors named java.util.HashMap or java.lang.String; any other class,
     * and any proxy class, makes readObject throw InvalidClassException, which both readers turn
     * into null.
     */
    private static ObjectInputStream openMapInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in key map data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in key map data");
            }
        };
    }

    /**
     * Falls back to "NoPackageName" for a null context, a null package name or a failed lookup,
     * and that value then becomes the package segment of every storage path.
     */
    public static String getPackageNameOrDefault(Context context) {
        String defaultName = "NoPackageName";
        if (context != null && context.getPackageName() != null) {
            PackageInfo packageInfo = null;

            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            return packageInfo != null ? packageInfo.packageName : defaultName;
        } else {
            return defaultName;
        }
    }

    /**
     * Treats null and zero-length arrays alike.
     */
    static boolean isEmptyBytes(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }
}

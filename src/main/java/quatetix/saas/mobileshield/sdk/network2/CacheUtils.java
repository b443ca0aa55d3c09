/*
 * Static helpers that find and delete an app-specific cache entry on external storage.
 * clearCacheFile builds a path from the external storage root, Android/Data/Data, the package name
 * from getAppPackageName, a caller-given subdirectory and a file name with the version number
 * appended, then passes it to deleteFile. deleteFile and deleteDirectoryContents call each other
 * so nested directories are emptied depth first before each directory is removed. isEmpty is a
 * separate null-or-empty check.
 */
package quatetix.saas.mobileshield.sdk.network2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * CacheUtils
 */
public class CacheUtils {

    /**
     * get SDCard path
     */
    private static String getSdCardPath() {
        // Stays null when external storage is not mounted; clearCacheFile then returns without
        // deleting anything.
        File sdcardDir = null;
        // Judge whether inserting SDCard or not
        boolean sdcardExist = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()); // whether be mounted or not
        if (sdcardExist) {
            sdcardDir = Environment.getExternalStorageDirectory(); // Get
            // directory
        }
        return sdcardDir != null ? sdcardDir.getAbsolutePath() : null;
    }


    /**
     * Returns "NoPackageName" when the context or its package name is null, or when the package
     * lookup fails; otherwise returns the name from PackageInfo.
     */
    public static String getAppPackageName(Context context) {
        if (context == null || null == context.getPackageName()) {
            return "NoPackageName";
        }

        String packageName = "NoPackageName";
        PackageInfo packageInfo = null;
        try {
            // Flags 0 requests only basic package info; NameNotFoundException is swallowed,
            // leaving the default name.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (packageInfo != null) {
            packageName = packageInfo.packageName;
        }
        return packageName;
    }

    /**
     * 清除缓存文件
     *
     * @param dirPath    clear dir
     * @param cacheName  filename
     * @param versionNum version
     */
    public static synchronized void clearCacheFile(Context context, String dirPath, String cacheName, int versionNum) {

        String sdCardPath = getSdCardPath();
        if (sdCardPath == null) {
            return;
        }

        // Example: with dirPath "cache", cacheName "list" and versionNum 3, the target is <storage
        // root>/Android/Data/Data/<package>/cache/list3.
        String cacheDir = sdCardPath + File.separator
                + "Android" + File.separator
                + "Data" + File.separator
                + "Data" + File.separator
                + getAppPackageName(context);

        // The version number is concatenated straight onto the name with no separator.
        String cacheFileName = cacheDir + File.separator + dirPath + File.separator + cacheName + versionNum;
        deleteFile(cacheFileName);
    }

    /**
     * Determine whether the string is empty
     */
    public static boolean isEmpty(String value) {
        return null == value || value.isEmpty();
    }

    /**
     * 删除目录及目录下的文件
     *
     * @param filePath 要删除的目录的文件路径
     */
    private static void deleteFile(String filePath) {
        try {
            // Contents are removed first because File.delete only removes empty directories; for a
            // plain file, deleteDirectoryContents returns false and the delete below removes the
            // file itself.
            deleteDirectoryContents(filePath);
            // 删除路径本身
            File file = new File(filePath.toString());
            file.delete();
        } catch (Exception e) {
            // Failures are printed and not reported to the caller.
            e.printStackTrace();
        }
    }

    /**
     * 删除目录下子文件夹和子文件
     *
     * @param dirneme 要删除的目录
     */
    private static boolean deleteDirectoryContents(String dirneme) {
        File dirFile = new File(dirneme);
        if (!dirFile.exists()) {
            return false;
        }
        if (!dirFile.isDirectory())
            return false;
        boolean isDeleted = false;
        String[] file = dirFile.list();
        for (int i = 0; i < file.length; i++) {
            File rootFile;
            // Avoids a doubled separator when the directory path already ends with one.
            if (dirneme.endsWith(File.separator))
                rootFile = new File(dirneme + file[i]);
            else {
                rootFile = new File(dirneme + File.separator + file[i]);
            }
            if (rootFile.isFile()) {
                rootFile.delete();
            }
            if (rootFile.isDirectory()) {
                // A subdirectory is emptied here and then passed to deleteFile, which empties it
                // again and deletes it. The method returns true only if at least one subdirectory
                // was found; deleteFile ignores the result.
                deleteDirectoryContents(dirneme + "/" + file[i]);
                deleteFile(dirneme + "/" + file[i]);
                isDeleted = true;
            }
        }
        return isDeleted;
    }
}

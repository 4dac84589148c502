/*
 * True only when external storage is mounted with read and write access.
 */
package com.talsaza.pirith;

import android.os.Environment;

public class StorageChecker {

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

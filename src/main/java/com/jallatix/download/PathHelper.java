/*
 * Builds the download folder path under external storage; nothing here creates the folder.
 */
package com.jallatix.download;

import android.os.Environment;

public final class PathHelper
{
    /** The library's download folder, ending in "/". */
    public static String getDownloadDir()
    {
        return Environment.getExternalStorageDirectory().getPath() + "/jallatix/download/";
    }
}

/*
 * Holds one download's identity and mutable state: the object a listener receives and the record
 * store reads and writes. Getters and plain setters change only memory, while setStatus and
 * setKeepFile also persist every field when asked, through a new ResourceResolver each time.
 * Fields are package-private so ResourceResolver.findByUrl can refill them directly without
 * triggering a save.
 */
package com.jallatix.download;

import android.content.Context;
import android.text.TextUtils;

/**
 * One download's state. Status: 1 preparing, 2 downloading, 3 cancelled, 5 finished, 6 failed.
 * Type 5 is an APK. Setters with save true store the whole state through ResourceResolver.
 */
public class DownloadInfo
{
    private final Context context;
    final String url;
    final int type;
    /**
     * Empty until a path is set, and saved as it stands.
     */
    String filePath = "";
    String fileName;
    String contentType;
    String packageName;
    long totalLength;
    /**
     * Volatile because other threads poll the status while it changes, as the tests do through
     * getStatus.
     */
    volatile int status;
    boolean keepFile;
    long startTime;
    long finishTime;

    public DownloadInfo(Context context, String url, int type)
    {
        this.context = context;
        this.url = url;
        this.type = type;
    }

    /**
     * Both a context and a non-empty URL are required, or save writes nothing.
     */
    public boolean isValid()
    {
        return context != null && !TextUtils.isEmpty(url);
    }

    public Context getContext()
    {
        return context;
    }

    public String getUrl()
    {
        return url;
    }

    public int getType()
    {
        return type;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public long getTotalLength()
    {
        return totalLength;
    }

    public void setTotalLength(long totalLength)
    {
        this.totalLength = totalLength;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * With save false only memory changes, so a caller can mark the state without touching the
     * database.
     */
    public void setStatus(int status, boolean save)
    {
        this.status = status;
        save(save);
    }

    public boolean isKeepFile()
    {
        return keepFile;
    }

    public void setKeepFile(boolean keepFile, boolean save)
    {
        this.keepFile = keepFile;
        save(save);
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public void setFinishTime(long finishTime)
    {
        this.finishTime = finishTime;
    }

    private void save(boolean save)
    {
        // Every save rewrites the whole row for this URL.
        if (save && isValid()) {
            new ResourceResolver(context).save(this);
        }
    }
}

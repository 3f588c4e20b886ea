/*
 * Callbacks that report one download's progress, each handed the DownloadInfo involved; onProgress
 * adds a percentage and onError a numeric code.
 */
package com.jallatix.download;

/** What the caller of DownloadTask hears of a download. */
public interface DownloadListener
{
    void onPrepare(DownloadInfo info);

    void onStart(DownloadInfo info);

    void onProgress(int percent, DownloadInfo info);

    void onFinished(DownloadInfo info);

    void onCancel(DownloadInfo info);

    void onError(DownloadInfo info, int errorCode);
}

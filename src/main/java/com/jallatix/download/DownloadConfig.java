/*
 * Holds one shared constant: a 30-second connect and read timeout.
 */
package com.jallatix.download;

public final class DownloadConfig
{
    /** Connect and read timeout, in milliseconds. */
    public static final int TIMEOUT = 30000;
}

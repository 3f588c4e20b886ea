/*
 * Installs a process-wide default TLS socket factory for HttpsURLConnection; a setup failure
 * surfaces as an IllegalStateException.
 */
package com.jallatix.download;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class SslHelper
{
    /** Gives https connections a TLS socket factory with the platform's default key and trust managers. */
    public static void init()
    {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            // Only connections created after this call pick up the factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Turns a URL into a fixed-length hex name using the MD5 of its UTF-8 bytes.
 */
package com.jallatix.download;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UrlHasher
{
    /** The lowercase hex MD5 of the URL. */
    public static String hash(String url)
    {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the value unsigned, and %032x zero-pads, so a digest starting with
            // 0x0a still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

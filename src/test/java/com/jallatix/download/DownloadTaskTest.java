/*
 * Robolectric tests drive DownloadTask against a local HttpServer, plus an HttpsServer for TLS
 * cases. They check the listener events, the bytes on disk and the stored record. The class is
 * itself the listener and turns each callback into a string in events. run executes a task, waits
 * for it and drains the main looper before events is read. serve can stall a response partway on a
 * semaphore, which interrupt uses to leave a partial file for the resume checks.
 */
package com.jallatix.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest implements DownloadListener
{
    /**
     * This PKCS12 store is both the server's key store and, through system properties, the
     * client's trust store.
     */
    private static final String KEYSTORE = "src/test/resources/server.p12";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Headers of every request that reaches a serve handler, added on server threads. The /go
     * redirect handler records nothing, so indexes count only served requests.
     */
    private final List<Headers> requests = Collections.synchronizedList(new ArrayList<Headers>());
    private final byte[] body = new byte[100000];
    private HttpServer http;
    /**
     * Number of bytes sent before serve waits on gate. Integer.MAX_VALUE makes split equal the
     * data length, so the whole body goes first.
     */
    private volatile int held = Integer.MAX_VALUE;
    /**
     * One permit lets serve acquire and release at once; interrupt swaps in a zero-permit
     * semaphore to stall the response.
     */
    private volatile Semaphore gate = new Semaphore(1);

    @Before
    public void setUp() throws Exception
    {
        new Random(7).nextBytes(body);
        // Port 0 picks a free port on loopback, and URLs read it back from getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.start();
    }

    @After
    public void tearDown()
    {
        http.stop(0);
    }

    public void onPrepare(DownloadInfo info) { events.add("prepare " + info.getPackageName()); }
    public void onStart(DownloadInfo info) { events.add("start"); }
    public void onProgress(int percent, DownloadInfo info) { events.add("progress " + percent); }
    public void onFinished(DownloadInfo info) { events.add("finished"); }
    public void onCancel(DownloadInfo info) { events.add("cancel"); }

    public void onError(DownloadInfo info, int errorCode)
    {
        // An error must be reported only after the status is already 6, failed.
        assertEquals(6, info.getStatus());
        events.add("error " + errorCode);
    }

    /** Serves data at path, honouring Range, holding back all past byte `held` until the gate opens. */
    private String serve(HttpServer server, String path, byte[] data, String disposition)
    {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestHeaders());
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Strips every non-digit, so "bytes=3000-" gives 3000; with no Range the response
            // starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // End of the first chunk, kept between from and the data length. For example, from 0
            // with held 3000 gives 3000, while a resume from 5000 gives 5000 and sends nothing
            // before the gate.
            int split = Math.max(from, Math.min(held, data.length));
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (disposition != null) {
                exchange.getResponseHeaders().add("Content-Disposition", disposition);
            }
            // A full response is 200 and a ranged one 206, with the length of what remains after
            // from.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, data.length - from);
            OutputStream out = exchange.getResponseBody();
            out.write(data, from, split - from);
            out.flush();
            // Blocks while gate has no permit, then hands the permit straight back, so one release
            // lets every waiting handler through.
            gate.acquireUninterruptibly();
            gate.release();
            out.write(data, split, data.length - split);
            exchange.close();
        });
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> run(DownloadInfo info, String expectedPackage) throws Exception
    {
        events.clear();
        new DownloadTask(this, expectedPackage).execute(new DownloadInfo[] { info }).get(20, TimeUnit.SECONDS);
        // Runs the callbacks queued on the main thread. The returned list is the shared one, so
        // the next run clears it.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    private static void assertFile(byte[] expected, DownloadInfo info) throws Exception
    {
        assertEquals(5, info.getStatus());
        assertArrayEquals(expected, Files.readAllBytes(new File(info.getFilePath()).toPath()));
    }

    @Test
    public void downloadsOverHttp() throws Exception
    {
        String url = serve(http, "/files/app.bin", body, null);
        DownloadInfo info = new DownloadInfo(context, url, 1);
        List<String> seen = run(info, null);

        // Expected order: prepare with no package, start, progress 0, rising progress, progress
        // 100, finished.
        assertEquals("prepare null", seen.get(0));
        assertEquals("start", seen.get(1));
        assertEquals("progress 0", seen.get(2));
        assertEquals("progress 100", seen.get(seen.size() - 2));
        assertEquals("finished", seen.get(seen.size() - 1));
        // Each intermediate report must be at least 5 points above the one before; substring(9)
        // drops "progress ".
        for (int i = 3; i < seen.size() - 2; i++) {
            int step = Integer.parseInt(seen.get(i).substring(9)) - Integer.parseInt(seen.get(i - 1).substring(9));
            assertTrue(seen.toString(), step >= 5);
        }
        // The file name must be the URL's MD5 plus the extension of the URL path.
        assertEquals(UrlHasher.hash(url) + ".bin", new File(info.getFilePath()).getName());
        assertFile(body, info);
        DownloadInfo record = new ResourceResolver(context).findByUrl(url);
        assertEquals(5, record.getStatus());
        assertEquals(info.getFilePath(), record.getFilePath());
        assertEquals(body.length, record.getTotalLength());

        // Length 0 makes HttpServer use chunked encoding with no Content-Length, and the file must
        // still be complete.
        http.createContext("/chunked.bin", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        DownloadInfo chunked = new DownloadInfo(context, "http://127.0.0.1:" + http.getAddress().getPort() + "/chunked.bin", 1);
        run(chunked, null);
        assertFile(body, chunked);

        // An inline disposition has no filename, and the test expects .txt, the URL path's
        // extension.
        DownloadInfo inline = new DownloadInfo(context, serve(http, "/page.txt", body, "inline"), 1);
        run(inline, null);
        assertTrue(inline.getFilePath().endsWith(".txt"));
    }

    private HttpsServer startHttps() throws Exception
    {
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.start();
        return server;
    }

    @Test
    public void followsRedirectsToHttpsAndStartsHttpsFilesOver() throws Exception
    {
        HttpsServer https = startHttps();
        try {
            String target = serve(https, "/final/data.zip", body, null);
            http.createContext("/go", exchange -> {
                // Redirects to the HTTPS file and sets a cookie; length -1 sends no body.
                exchange.getResponseHeaders().add("Location", target);
                exchange.getResponseHeaders().add("Set-Cookie", "sid=42");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            DownloadInfo redirected = new DownloadInfo(context, "http://127.0.0.1:" + http.getAddress().getPort() + "/go", 1);
            run(redirected, null);
            assertFile(body, redirected);
            assertTrue(redirected.getFilePath().endsWith(".zip"));
            // The first served request is the HTTPS one, and it must carry the cookie set on the
            // redirect.
            assertEquals("sid=42", requests.get(0).getFirst("Cookie"));

            // /named has no extension, so .pdf can only come from the quoted attachment filename.
            DownloadInfo named = new DownloadInfo(context, serve(https, "/named", body, "attachment; filename=\"report.pdf\""), 1);
            run(named, null);
            assertTrue(named.getFilePath().endsWith(".pdf"));

            // The local file is one byte longer than the remote body. The task must fetch from the
            // start, so the third served request has no Range.
            File old = new File(context.getCacheDir(), "old.zip");
            Files.write(old.toPath(), new byte[body.length + 1]);
            DownloadInfo restarted = new DownloadInfo(context, target, 1);
            restarted.setFilePath(old.getPath());
            run(restarted, null);
            assertFile(body, restarted);
            assertNull(requests.get(2).getFirst("Range"));

            // A 3-byte file is reused with the redirecting URL, and afterwards it must hold
            // exactly body.
            Files.write(old.toPath(), new byte[] { 1, 2, 3 });
            DownloadInfo resumed = new DownloadInfo(context, redirected.getUrl(), 1);
            resumed.setFilePath(old.getPath());
            run(resumed, null);
            assertFile(body, resumed);
        } finally {
            https.stop(0);
        }
    }

    private static void awaitStatus(DownloadInfo info, int status) throws InterruptedException
    {
        // Polls every 10 ms for up to 20 seconds, then asserts, so a timeout fails showing the
        // last status.
        for (int i = 0; i < 2000 && info.getStatus() != status; i++) {
            Thread.sleep(10);
        }
        assertEquals(status, info.getStatus());
    }

    /** Starts a download that the server holds back, then cancels or stops it. */
    private DownloadInfo interrupt(String path, boolean cancel) throws Exception
    {
        held = 3000;
        gate = new Semaphore(0);
        DownloadInfo info = new DownloadInfo(context, serve(http, path, body, null), 1);
        events.clear();
        DownloadTask task = new DownloadTask(this);
        task.execute(new DownloadInfo[] { info });
        // Status 2 (downloading) ensures the stall happens mid-transfer.
        awaitStatus(info, 2);
        if (cancel) {
            // The task is stopped either by AsyncTask cancellation without interrupting its
            // thread, or by setting status 3, cancelled, without saving.
            task.cancel(false);
        } else {
            info.setStatus(3, false);
        }
        // Releasing leaves one permit in gate, so later serve calls pass straight through.
        gate.release();
        // Either way the download must end as 6, failed, with keepFile set and a partial file
        // left.
        awaitStatus(info, 6);
        held = Integer.MAX_VALUE;
        assertTrue(info.isKeepFile());
        assertTrue(new File(info.getFilePath()).length() < body.length);
        return info;
    }

    @Test
    public void resumesAfterCancelOrStop() throws Exception
    {
        // Stopping through the status does not fire onCancel, while AsyncTask cancellation does.
        interrupt("/stopped.bin", false);
        assertFalse(events.contains("cancel"));
        DownloadInfo info = interrupt("/cancelled.bin", true);
        assertTrue(events.contains("cancel"));

        // Rerunning the cancelled info must request the rest with an open-ended Range from the
        // partial length, such as bytes=3000- if 3000 bytes were kept.
        long partial = new File(info.getFilePath()).length();
        run(info, null);
        assertEquals("bytes=" + partial + "-", requests.get(requests.size() - 1).getFirst("Range"));
        assertFile(body, info);

        // A finished info whose file exists yields only prepare and finished and sends no request.
        int count = requests.size();
        assertEquals("[prepare null, finished]", run(info, null).toString());
        assertEquals(5, info.getStatus());
        assertEquals(count, requests.size());

        // After the file is cut to half, a fresh info for the same URL must still end with the
        // full body.
        Files.write(new File(info.getFilePath()).toPath(), Arrays.copyOf(body, body.length / 2));
        DownloadInfo again = new DownloadInfo(context, info.getUrl(), 1);
        run(again, null);
        assertFile(body, again);
    }

    @Test
    public void checksApkPackages() throws Exception
    {
        // Type 5 is an APK; the package name must be read from the downloaded sample.
        byte[] apk = Files.readAllBytes(new File("src/test/resources/sample.apk").toPath());
        String url = serve(http, "/app.apk", apk, null);
        DownloadInfo found = new DownloadInfo(context, url, 5);
        run(found, null);
        assertFile(apk, found);
        assertEquals("com.jallatix.sample", found.getPackageName());

        DownloadInfo expected = new DownloadInfo(context, url, 5);
        assertEquals("prepare com.jallatix.sample", run(expected, "com.jallatix.sample").get(0));
        assertFile(apk, expected);

        // A different expected package gives error 11 and removes the file.
        DownloadInfo other = new DownloadInfo(context, url, 5);
        assertTrue(run(other, "com.jallatix.other").contains("error 11"));
        assertFalse(new File(other.getFilePath()).exists());

        // The same bytes under a .zip URL fail with 10 right after prepare, before any start.
        DownloadInfo zip = new DownloadInfo(context, serve(http, "/app.zip", apk, null), 5);
        assertEquals("[prepare null, error 10]", run(zip, null).toString());

        // Random bytes under an .apk URL give error 15, and no file remains.
        DownloadInfo broken = new DownloadInfo(context, serve(http, "/broken.apk", body, null), 5);
        assertTrue(run(broken, null).contains("error 15"));
        assertFalse(new File(broken.getFilePath()).exists());
    }

    @Test
    public void reportsErrors() throws Exception
    {
        // An empty URL gets error 3 with no prepare event.
        assertEquals("[error 3]", run(new DownloadInfo(context, "", 1), null).toString());

        // No handler exists at /missing, so the server answers 404, for which the test expects 13.
        String missing = "http://127.0.0.1:" + http.getAddress().getPort() + "/missing";
        assertEquals("[prepare null, error 13]", run(new DownloadInfo(context, missing, 1), null).toString());

        // With no active network, the same URL gives 16 instead.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("[prepare null, error 16]", run(new DownloadInfo(context, missing, 1), null).toString());

        DownloadInfo unheard = new DownloadInfo(context, missing, 1);
        // A null listener still runs: both a null info and a valid one return null, and the valid
        // one ends as failed.
        assertNull(new DownloadTask(null).execute(new DownloadInfo[] { null }).get(20, TimeUnit.SECONDS));
        assertNull(new DownloadTask(null).execute(new DownloadInfo[] { unheard }).get(20, TimeUnit.SECONDS));
        assertEquals(6, unheard.getStatus());
    }
}

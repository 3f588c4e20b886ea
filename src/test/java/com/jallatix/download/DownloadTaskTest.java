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
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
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
    private static final String KEYSTORE = "src/test/resources/server.p12";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<Headers> requests = Collections.synchronizedList(new ArrayList<Headers>());
    private final byte[] body = new byte[20000];
    private HttpServer http;
    private volatile int held = Integer.MAX_VALUE;
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception
    {
        new Random(7).nextBytes(body);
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
    public void onError(DownloadInfo info, int errorCode) { events.add("error " + errorCode); }

    /** Serves data at path, honouring Range, holding back all past byte `held` until the gate opens. */
    private String serve(HttpServer server, String path, byte[] data, String disposition)
    {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestHeaders());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            int split = Math.max(from, Math.min(held, data.length));
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (disposition != null) {
                exchange.getResponseHeaders().add("Content-Disposition", disposition);
            }
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, data.length - from);
            OutputStream out = exchange.getResponseBody();
            out.write(data, from, split - from);
            out.flush();
            try {
                gate.await();
                out.write(data, split, data.length - split);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.close();
        });
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> run(DownloadInfo info, String expectedPackage) throws Exception
    {
        events.clear();
        new DownloadTask(this, expectedPackage).execute(new DownloadInfo[] { info }).get(20, TimeUnit.SECONDS);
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

        assertEquals("prepare null", seen.get(0));
        assertEquals("start", seen.get(1));
        assertEquals("progress 0", seen.get(2));
        assertEquals("progress 100", seen.get(seen.size() - 2));
        assertEquals("finished", seen.get(seen.size() - 1));
        for (int i = 3; i < seen.size() - 2; i++) {
            int step = Integer.parseInt(seen.get(i).substring(9)) - Integer.parseInt(seen.get(i - 1).substring(9));
            assertTrue(seen.toString(), step >= 5);
        }
        assertEquals(PathHelper.getDownloadDir() + UrlHasher.hash(url) + ".bin", info.getFilePath());
        assertFile(body, info);
        DownloadInfo record = new ResourceResolver(context).findByUrl(url);
        assertEquals(5, record.getStatus());
        assertEquals(info.getFilePath(), record.getFilePath());
        assertEquals(body.length, record.getTotalLength());
    }
}

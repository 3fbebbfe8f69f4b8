/*
 * Runs CdnLauncher against an HTTPS server on the loopback address, with a key store that both
 * serves and trusts the key. serve() starts an accept thread that answers one request per
 * connection through answer(), serving GamePack's files plus a channel index built from them.
 * Faults queued per path are taken one per request, so a test can script dropped bodies, 503 and
 * 404 answers, a gzip header, a short body or a bad Content-Range. Tests then check the recorded
 * request paths, progress strings and reconnect attempts, along with the files written and the
 * thrown messages.
 */
package com.calrinix.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CdnLauncher through the stand-in engine's updater, against an HTTPS server on 127.0.0.1 whose
 * self-signed key the build makes and only these tests trust.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnTest {
    /**
     * Each test downloads into its own temporary folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Served bodies keyed by their path below /cdn/; a concurrent map because the accept thread
     * reads it while tests change it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Faults to answer, per path, one a request: drop, 503, 404, gzip, length, range. */
    private final Map<String, Queue<String>> faults = new ConcurrentHashMap<>();
    /**
     * Filled from the accept thread and the launcher's callbacks, hence synchronized lists.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> progress = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> reconnects = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;
    private CdnLauncher launcher;

    @Before
    public void serve() throws Exception {
        // The key store is produced by the build under target/; one store serves as both key and
        // trust material.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/cdn-test.p12")) {
            keys.load(input, "test-only".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "test-only".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Global setting: every HttpsURLConnection opened afterwards in this JVM uses this
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Port 0 takes a free port, with a backlog of 16, bound to the loopback address only.
        server = context.getServerSocketFactory().createServerSocket(0, 16, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // The loop ends when stop() closes the socket: accept throws, the exception is ignored
            // and isClosed is then true.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException ignored) {
                }
            }
        });
        // A daemon thread, so the accept loop cannot keep the JVM running.
        accept.setDaemon(true);
        accept.start();
        Map<String, byte[]> game = GamePack.files();
        files.putAll(game);
        // One line per file, "length", a tab, then the path.
        StringBuilder channel = new StringBuilder();
        for (Map.Entry<String, byte[]> file : game.entrySet()) {
            channel.append(file.getValue().length).append('\t').append(file.getKey()).append('\n');
        }
        files.put("channel-v1.tsv", channel.toString().getBytes(UTF_8));
        launcher = launcher("https://127.0.0.1:" + server.getLocalPort() + "/cdn");
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    private CdnLauncher launcher(String base) throws Exception {
        return new CdnLauncher(base, new CdnLauncher.Progress() {
            @Override public void update(String path, long complete, long total) {
                progress.add(complete + "/" + total);
            }

            @Override public boolean cancelled() {
                return false;
            }

            @Override public void reconnecting(int attempt) {
                reconnects.add(attempt);
            }
        });
    }

    /**
     * Kinds are appended, so repeated calls queue further faults in order.
     */
    private void fault(String path, String... kinds) {
        faults.computeIfAbsent(path, key -> new ConcurrentLinkedQueue<>()).addAll(List.of(kinds));
    }

    private void answer(Socket socket) throws IOException {
        InputStream input = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        // Reads the request head byte by byte up to the blank line; end of stream before that
        // drops the request unanswered.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int next = input.read();
            if (next < 0) return;
            head.append((char) next);
        }
        // For "GET /cdn/pack/Index HTTP/1.1" the path is "pack/Index".
        String path = head.substring(head.indexOf("/cdn/") + 5, head.indexOf(" HTTP/"));
        int range = head.indexOf("Range: bytes=");
        // Only the range start is parsed; "Range: bytes=7-" gives 7.
        long start = range < 0 ? 0 : Long.parseLong(head.substring(range + 13, head.indexOf("-", range + 13)));
        requests.add(path + (range < 0 ? "" : " from " + start));
        // Takes at most one fault per request; with none queued the file is served normally.
        String fault = faults.getOrDefault(path, new ConcurrentLinkedQueue<>()).poll();
        byte[] body = files.get(path);
        OutputStream output = socket.getOutputStream();
        // An unknown path or a 404 fault answers 404, a 503 fault answers 503, both with an empty
        // body.
        if (body == null || "404".equals(fault) || "503".equals(fault)) {
            String status = body == null || "404".equals(fault) ? "404 Not Found" : "503 Unavailable";
            output.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            return;
        }
        // The "length" fault shortens both the header and the body by one byte, so the reply is
        // self-consistent but one byte short of the size in the channel index.
        long length = body.length - start - ("length".equals(fault) ? 1 : 0);
        // The "range" fault ends the Content-Range one byte early: for a 14-byte body resumed from
        // 7 it says "bytes 7-12/14" instead of "7-13/14".
        String headers = "HTTP/1.1 " + (start > 0 ? "206 Partial Content" : "200 OK") + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n" + ("gzip".equals(fault) ? "Content-Encoding: gzip\r\n" : "")
                + (start > 0 ? "Content-Range: bytes " + start + "-" + (body.length - ("range".equals(fault) ? 2 : 1))
                + "/" + body.length + "\r\n" : "") + "\r\n";
        output.write(headers.getBytes(UTF_8));
        // "drop" writes only up to half the body and then closes, although the header promised the
        // full length; for the 14-byte pack/Index that is 7 bytes.
        output.write(body, (int) start, "drop".equals(fault) ? body.length / 2 - (int) start : (int) length);
        output.flush();
    }

    private void update() throws IOException {
        launcher.update(new File(folder.getRoot(), "game"));
    }

    private byte[] downloaded(String path) throws IOException {
        return Files.readAllBytes(new File(folder.getRoot(), "game/" + path).toPath());
    }

    @Test
    public void downloadsAGameThatTheLauncherAccepts() throws Exception {
        update();
        for (Map.Entry<String, byte[]> file : GamePack.files().entrySet()) {
            assertArrayEquals(file.getValue(), downloaded(file.getKey()));
        }
        // Four updates whose running totals reach the 32 bytes the channel index lists.
        assertEquals(List.of("14/32", "17/32", "25/32", "32/32"), progress);
        // A successful download leaves no .part file behind.
        assertFalse(new File(folder.getRoot(), "game/pack/Index.part").exists());
        assertNull(GameContent.installedProblem(folder.getRoot()));
        assertFalse(launcher.networkFailed());
    }

    @Test
    public void droppedConnectionResumesWithARange() throws Exception {
        fault("pack/Index", "drop");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to check the launcher's resume log line, and restored in
        // finally.
        System.setOut(new PrintStream(printed, true));
        try {
            update();
        } finally {
            System.setOut(out);
        }
        // Only the first three requests are compared, because later files follow the resumed one.
        assertEquals(List.of("channel-v1.tsv", "pack/Index", "pack/Index from 7"), requests.subList(0, 3));
        assertTrue(printed.toString().contains("OLDSCHOOL_CDN_RESUME offset=7 bytes=14"));
        assertArrayEquals(GamePack.files().get("pack/Index"), downloaded("pack/Index"));
        assertEquals(List.of(1), reconnects);
    }

    @Test
    public void unavailableIsRetriedAndMissingFailsAtOnce() throws Exception {
        // One 503 on the channel index is retried once, while a 404 on the eix file fails at once,
        // so the request list ends there.
        fault("channel-v1.tsv", "503");
        fault("pack/common.eix", "404");
        IOException failure = assertThrows(IOException.class, this::update);
        assertEquals("CDN yanıtı: HTTP 404. Tekrar dene.", failure.getMessage());
        assertEquals(List.of("channel-v1.tsv", "channel-v1.tsv", "pack/Index", "pack/common.eix"), requests);
        assertEquals(List.of(1), reconnects);
        // A 404 answer does not count as a network failure.
        assertFalse(launcher.networkFailed());
    }

    @Test
    public void retriesUsedUpOnTheChannelIndexAreANetworkFailure() throws Exception {
        // Six 503 answers cover the first request and five retries; reconnect attempts 1 to 5 are
        // reported before the launcher gives up.
        fault("channel-v1.tsv", "503", "503", "503", "503", "503", "503");
        assertEquals("CDN HTTP 503", assertThrows(IOException.class, this::update).getMessage());
        assertEquals(List.of(1, 2, 3, 4, 5), reconnects);
        assertTrue(launcher.networkFailed());
    }

    @Test
    public void wrongAnswersAreRefused() throws Exception {
        // Each fault aborts only its own update, and each update starts again from the channel
        // index.
        fault("pack/Index", "gzip");
        assertEquals("CDN sıkıştırma yanıtı geçersiz.", assertThrows(IOException.class, this::update).getMessage());
        fault("pack/Index", "length");
        assertEquals("CDN dosya boyutu geçersiz.", assertThrows(IOException.class, this::update).getMessage());
        // The first answer is cut short, then the resumed answer carries a bad Content-Range.
        fault("pack/Index", "drop", "range");
        assertEquals("CDN devam yanıtı geçersiz.", assertThrows(IOException.class, this::update).getMessage());
        // None of the refused answers leaves pack/Index in the game folder.
        assertFalse(new File(folder.getRoot(), "game/pack/Index").exists());
    }

    @Test
    public void pathsOutsideTheBaseAreRefused() throws Exception {
        // Channel entries that leave the base are refused before any file is requested, which is
        // why only the two channel requests are recorded.
        files.put("channel-v1.tsv", "3\tpack/../../secret\n".getBytes(UTF_8));
        assertEquals("CDN dosya yolu geçersiz: pack/../../secret",
                assertThrows(IOException.class, this::update).getMessage());
        files.put("channel-v1.tsv", "3\t/etc/passwd\n".getBytes(UTF_8));
        assertThrows(IOException.class, this::update);
        // Reflection reaches the private open(path, start, total) to show that a path leaving the
        // base is refused when the stream is first read, before any request is sent.
        Method open = CdnLauncher.class.getDeclaredMethod("open", String.class, long.class, long.class);
        open.setAccessible(true);
        InputStream outside = (InputStream) open.invoke(launcher, "../outside", 0L, 1L);
        assertEquals("CDN yolu geçersiz.", assertThrows(IOException.class, outside::read).getMessage());
        assertEquals(List.of("channel-v1.tsv", "channel-v1.tsv"), requests);
    }

    @Test
    public void baseRules() {
        // An empty or blank base is refused by the constructor itself.
        for (String base : new String[]{"", "  "}) {
            assertEquals("Oyun indirme adresi henüz yapılandırılmadı.",
                    assertThrows(IOException.class, () -> launcher(base)).getMessage());
        }
        // Plain http, user info, a query and a fragment each make the base invalid.
        for (String base : new String[]{"http://127.0.0.1/cdn", "https://user@127.0.0.1/cdn", "https://127.0.0.1/cdn?a=1",
                "https://127.0.0.1/cdn#top"}) {
            assertEquals("Oyun indirme adresi geçersiz.", assertThrows(IOException.class, () -> launcher(base)).getMessage());
        }
    }
}

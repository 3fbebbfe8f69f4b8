/*
 * Fetches files over HTTPS from one configured base URL, with resume and retry, and passes the
 * update itself to a native library. The constructor validates the base, and update loads the
 * library and calls nativeUpdate. For each request, open chooses between buffering the channel
 * index whole and a lazy stream that resumes from its current offset after transient errors.
 * connect issues each request and checks status, encoding, range and length. The shared Progress
 * object supplies cancellation and receives reconnect notices, and networkFailure records when
 * retries run out.
 */
package com.calrinix.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

final class CdnLauncher {
    /**
     * Counts retries after the first attempt, so a channel fetch gets at most six attempts; a
     * stream's counter never resets, so it gets at most five reconnects over its whole life.
     */
    private static final int MAX_RETRIES = 5;
    private final URL base;
    private final Progress progress;
    /**
     * Set when retries run out on a transient error; volatile so a reader on another thread sees
     * the flag.
     */
    private volatile boolean networkFailure;

    boolean networkFailed() {
        return networkFailure;
    }

    CdnLauncher(String configuredBase, Progress progress)
            throws Exception {
        if (configuredBase == null || configuredBase.trim().isEmpty()) {
            throw new IOException("Oyun indirme adresi henüz yapılandırılmadı.");
        }
        base = new URL(configuredBase.endsWith("/")
                ? configuredBase : configuredBase + "/");
        // Only https bases with a host and no credentials, query or fragment pass, so the prefix
        // check in connect compares against a plain directory URL.
        if (!"https".equals(base.getProtocol()) || base.getHost().isEmpty()
                || base.getUserInfo() != null
                || base.getQuery() != null
                || base.getRef() != null) {
            throw new IOException("Oyun indirme adresi geçersiz.");
        }
        this.progress = progress;
    }

    void update(File root) throws IOException {
        System.loadLibrary("oldschool_client");
        nativeUpdate(root.getAbsolutePath());
    }

    /**
     * Either the owner's cancel flag or a thread interrupt stops work, and every loop below polls
     * this.
     */
    private boolean cancelled() {
        return progress.cancelled() || Thread.currentThread().isInterrupted();
    }

    private void progress(String path,
            long complete, long total) {
        progress.update(path, complete, total);
    }

    private InputStream connect(String path,
            long start, long length)
            throws Exception {
        if (cancelled()) throw new InterruptedIOException("İndirme durduruldu.");
        // A path with ../ or an absolute form could resolve outside the base, so the resolved URL
        // must still start with the base's text.
        URL url = new URL(base, path);
        if (!url.toExternalForm().startsWith(
                base.toExternalForm())) {
            throw new IOException("CDN yolu geçersiz.");
        }
        HttpsURLConnection connection =
                (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so any 3xx reaches the status check below and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent",
                "M2ClassicLauncher/1.0");
        connection.setUseCaches(false);
        // Identity encoding keeps byte counts equal to file offsets, which the resume and length
        // checks rely on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (path.equals("channel-v1.tsv")) {
            connection.setRequestProperty("Cache-Control", "no-cache");
        }
        // A positive start resumes with an open-ended Range; length is the full file size, not the
        // remaining count.
        if (start > 0) {
            connection.setRequestProperty("Range",
                    "bytes=" + start + "-");
            System.out.println("OLDSCHOOL_CDN_RESUME offset="
                    + start + " bytes=" + length);
        }
        try {
            int status = connection.getResponseCode();
            // Timeouts, throttling and server errors are wrapped as Retryable so transientFailure
            // lets callers retry them.
            if (status == 408 || status == 429 || status >= 500) {
                throw new Retryable("CDN HTTP " + status);
            }
            // A resume needs 206 and a fresh fetch needs 200; a 200 answer to a Range request
            // would restart at zero and is refused.
            if (status != (start > 0 ? 206 : 200)) {
                throw new IOException("CDN yanıtı: HTTP "
                        + status + ". Tekrar dene.");
            }
            String encoding =
                    connection.getHeaderField("Content-Encoding");
            if (encoding != null
                    && !encoding.equalsIgnoreCase("identity")) {
                throw new IOException(
                        "CDN sıkıştırma yanıtı geçersiz.");
            }
            // The server must echo the exact span: start 100 with length 1000 requires
            // Content-Range bytes 100-999/1000.
            if (start > 0 && !(("bytes " + start + "-"
                    + (length - 1) + "/" + length).equals(
                    connection.getHeaderField("Content-Range")))) {
                throw new IOException("CDN devam yanıtı geçersiz.");
            }
            // A declared length above the remaining bytes always fails; other files must also
            // match it exactly, while the channel index may be shorter, and an unknown length (-1)
            // passes.
            long remaining = length - start;
            long contentLength = connection.getContentLengthLong();
            if (contentLength > remaining
                    || (!path.equals("channel-v1.tsv")
                    && contentLength >= 0
                    && contentLength != remaining)) {
                throw new IOException(
                        "CDN dosya boyutu geçersiz.");
            }
            // Closing the returned stream also disconnects, so the caller owns the connection from
            // here.
            return new FilterInputStream(
                    connection.getInputStream()) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        } catch (Exception error) {
            // Any failure after opening disconnects before rethrowing, so a rejected response
            // leaves no open connection.
            connection.disconnect();
            throw error;
        }
    }

    /**
     * Network errors, early end of stream and Retryable statuses count as transient; a plain
     * InterruptedIOException from cancelling does not, so cancelling is never retried.
     */
    private static boolean transientFailure(Exception error) {
        return error instanceof SocketTimeoutException
                || error instanceof SocketException
                || error instanceof UnknownHostException
                || error instanceof EOFException
                || error instanceof Retryable;
    }

    /**
     * For the channel index, length is a byte cap and start is ignored; for other paths length is
     * the full file size and reading begins at start.
     */
    private InputStream open(String path,
            long start, long length) throws Exception {
        if (path.equals("channel-v1.tsv")) {
            // The channel index is read whole into memory, retrying on transient errors.
            for (int retry = 0; ; ) {
                Exception failure;
                try (InputStream source = connect(path, 0,
                        length);
                        ByteArrayOutputStream output =
                                new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = source.read(buffer)) != -1) {
                        if (cancelled()) throw new InterruptedIOException();
                        // Stops once the index would exceed length bytes, whatever the server
                        // declared.
                        if (read > length - output.size()) {
                            throw new IOException("CDN metadata limit");
                        }
                        output.write(buffer, 0, read);
                    }
                    return new ByteArrayInputStream(output.toByteArray());
                } catch (Exception error) {
                    failure = error;
                }
                if (cancelled() || !transientFailure(failure)) {
                    throw failure;
                }
                // After attempts 0 through 5 have failed, the sixth failure gives up and flags the
                // network.
                if (retry == MAX_RETRIES) {
                    networkFailure = true;
                    throw failure;
                }
                progress.reconnecting(++retry);
                // Waits one second in 100 ms steps so cancellation is noticed quickly between
                // attempts.
                for (int tick = 0; tick < 10; tick++) {
                    if (cancelled()) throw new InterruptedIOException();
                    Thread.sleep(100);
                }
            }
        }
        // Other files get a lazy stream: nothing is requested until the first read, and each
        // reconnect resumes at position.
        return new InputStream() {
            private long position = start;
            private long end = -1;
            private InputStream input;
            private int retries;
            private boolean closed;

            // Drops the broken connection, then rethrows a non-transient error, gives up after
            // MAX_RETRIES, or waits with backoff so the next loop pass reconnects.
            private void reconnect(Exception error) throws IOException {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                    input = null;
                }
                if (cancelled() || closed) throw new InterruptedIOException();
                if (!transientFailure(error)) throw error instanceof IOException
                        ? (IOException) error : new IOException(error);
                if (retries == MAX_RETRIES) {
                    networkFailure = true;
                    throw new IOException(error);
                }
                progress.reconnecting(++retries);
                // Backoff doubles up to an eight second cap: retries 1 to 5 wait 1, 2, 4, 8 and 8
                // seconds.
                long delayMillis = Math.min(8_000L, 1_000L << (retries - 1));
                long deadline = System.nanoTime()
                        + delayMillis * 1_000_000L;
                while (System.nanoTime() < deadline) {
                    if (cancelled() || closed) throw new InterruptedIOException();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag so cancelled() still sees it.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
            }

            @Override
            public int read(byte[] bytes, int offset,
                    int count) throws IOException {
                if (count == 0) return 0;
                while (!cancelled() && !closed) {
                    // Reaching length ends the stream without another request, which also covers a
                    // resume that starts at the end.
                    if (position == length) return -1;
                    try {
                        if (input == null) {
                            input = connect(path, position,
                                    length);
                            if (end < 0) end = length;
                        }
                        int read = input.read(bytes, offset, count);
                        // A server stream that ends before the expected size becomes an
                        // EOFException, which is transient and so leads to a resumed request.
                        if (read < 0 && end >= 0
                                && position < end) {
                            throw new EOFException();
                        }
                        if (read > 0) position += read;
                        return read;
                    } catch (Exception error) {
                        // Both connect and read failures go through reconnect; afterwards the loop
                        // reconnects from the unchanged position.
                        reconnect(error);
                    }
                }
                throw new InterruptedIOException();
            }

            @Override
            public int read(byte[] bytes) throws IOException {
                return read(bytes, 0, bytes.length);
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public void close() throws IOException {
                // closed is set first so a backoff wait already in progress stops at its next
                // check.
                closed = true;
                if (input != null) input.close();
            }
        };
    }

    /**
     * update receives progress, cancelled is polled throughout, and reconnecting gets the 1-based
     * retry number and does nothing by default.
     */
    interface Progress {
        void update(String path, long complete, long total);
        boolean cancelled();
        default void reconnecting(int attempt) {}
    }

    /**
     * Marks HTTP statuses worth retrying; being an IOException, it passes through connect
     * unchanged.
     */
    private static final class Retryable extends IOException {
        Retryable(String message) {
            super(message);
        }
    }

    /**
     * Bound from the oldschool_client library that update loads, and given the absolute root path.
     */
    private native void nativeUpdate(String root)
            throws IOException;
}

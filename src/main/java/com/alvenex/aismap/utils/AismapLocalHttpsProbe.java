/*
 * Performs one blocking HTTPS GET against the fixed local address and turns the result into a
 * short status string. probeOnce opens the connection with short timeouts, reads and discards the
 * body, and treats codes 200–399 as OK. Any throwable is logged and passed to classify, which
 * reduces it to a brief category by exception type and follows the cause chain when the type is
 * not recognised. The connection is disconnected in finally once it has been opened.
 */
package com.alvenex.aismap.utils;

import android.util.Log;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Однократная проверка достижимости {@code https://aismap.local/}.
 * <p>
 * Вызывать только фоном (поток пула / executor), не с главного потока.
 */
public final class AismapLocalHttpsProbe {

    private static final String TAG = "AismapLocalHttpsProbe";
    public static final String PROBE_URL = "https://aismap.local/";

    /**
     * Connect and read limits apply separately, so a stalled probe can block the calling thread
     * for several seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 2500;
    private static final int READ_TIMEOUT_MS = 2500;

    private AismapLocalHttpsProbe() {
    }

    /**
     * Ровно один HTTP(S) GET; тело ответа вычитывается и отбрасывается.
     *
     * @return короткая строка для меню, например "HTTPS aismap.local: OK HTTP 200"
     */
    public static String probeOnce() {
        HttpURLConnection c = null;
        try {
            URL url = new URL(PROBE_URL);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestMethod("GET");
            c.setInstanceFollowRedirects(true);
            c.setUseCaches(false);

            int code = c.getResponseCode();
            // HttpURLConnection throws from getInputStream for error codes, so bodies of 400 and
            // above are taken from getErrorStream, which may be null; drain accepts null.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            drain(is);

            // Redirects are followed, so 3xx rarely reaches here; for example 204 gives "OK HTTP
            // 204" while 404 gives "HTTP 404".
            if (code >= 200 && code < 400) {
                return "HTTPS aismap.local: OK HTTP " + code;
            }
            return "HTTPS aismap.local: HTTP " + code;
        } catch (Throwable t) {
            Log.w(TAG, "probe failed: " + t.getClass().getSimpleName() + ": " + t.getMessage(), t);
            return "HTTPS aismap.local: " + classify(t);
        } finally {
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Throwable ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * Reads 512-byte chunks until end of stream and closes the stream via try-with-resources; read
     * errors are ignored because the result depends only on the response code.
     */
    private static void drain(InputStream in) {
        if (in == null) {
            return;
        }
        byte[] buf = new byte[512];
        try (InputStream stream = in) {
            while (stream.read(buf) != -1) {
                // discard
            }
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /** Кратко, без полного stack trace (он уже в logcat). */
    static String classify(Throwable t) {
        if (t instanceof SSLHandshakeException || t instanceof SSLPeerUnverifiedException) {
            return "TLS/cert issue";
        }
        if (t instanceof CertificateException) {
            return "TLS/cert issue";
        }
        // The handshake and peer-unverified checks must come first because those types are
        // SSLException subclasses; other SSL errors count as certificate issues only when their
        // message contains "cert", ignoring case.
        if (t instanceof SSLException) {
            String msg = t.getMessage();
            if (msg != null && msg.toLowerCase(Locale.US).contains("cert")) {
                return "TLS/cert issue";
            }
            return "TLS: " + t.getClass().getSimpleName();
        }
        if (t instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (t instanceof UnknownHostException) {
            return "no DNS (aismap.local)";
        }
        if (t instanceof ConnectException || t instanceof NoRouteToHostException) {
            return "no route / refused";
        }
        // Wrapper exceptions of unrecognised types are unwrapped recursively, and a cause equal to
        // the exception itself is not followed.
        Throwable cause = t.getCause();
        if (cause != null && cause != t) {
            return classify(cause);
        }
        String msg = t.getMessage();
        if (msg != null && !msg.isEmpty()) {
            // Messages longer than 48 characters are cut to 45 plus an ellipsis, so a 60-character
            // message keeps 46 characters after the class name.
            String one = msg.length() > 48 ? msg.substring(0, 45) + "…" : msg;
            return t.getClass().getSimpleName() + ": " + one;
        }
        return t.getClass().getSimpleName();
    }
}

/*
 * Tests the updater channel's downloadAndInstall against a local HTTPS server. Before each test,
 * keytool generates a self-signed key pair. That key store serves the server and is the only trust
 * source of a TLS context, which is set as the JVM-wide default for HttpsURLConnection. After each
 * test the server stops and the earlier default factory is put back, since the change would
 * otherwise carry into later tests. The server answers /app.apk with fixed bytes and 404
 * elsewhere.
 */
package com.lansavel.future_radio_phone;

import static com.lansavel.future_radio_phone.DartSide.UPDATER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app downloads an update over https, checks it and starts the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The bytes need not be a real package. The tests only check their hash and that the installer
     * URI yields them back.
     */
    private static final byte[] APK = "not really an apk".getBytes();
    /**
     * Captured when the test object is built, before start replaces the default, so stop can
     * restore it.
     */
    private final SSLSocketFactory systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private HttpsServer server;
    private MainActivity activity;
    private DartSide dart;

    /** An https server on loopback whose self-signed certificate this test alone trusts. */
    @Before
    public void start() throws Exception {
        // createTempFile makes the file, and it is deleted so keytool creates a new key store at
        // that path instead of finding an empty file there.
        File store = File.createTempFile("updater", ".p12");
        store.delete();
        // The certificate is for localhost, with a matching subject alternative name, so hostname
        // checks pass for URLs whose host is localhost.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-validity", "2")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A non-zero exit means there is no key store, so the test fails here rather than at load.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        // The file is no longer needed once the key store is loaded into memory.
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // HttpsURLConnection instances made after the factory is set trust only this key store's
        // certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 takes a free loopback port, which download reads back through getAddress.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // A length of -1 sends no body for the 404. A found response declares exactly
            // APK.length bytes before writing them.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
            if (found) {
                exchange.getResponseBody().write(APK);
            }
            exchange.close();
        });
        server.start();
        dart = new DartSide();
        activity = dart.activity;
    }

    @After
    public void stop() {
        // Stops at once and restores the default factory, so other tests in the JVM get the system
        // trust again.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
    }

    private DartSide.Reply download(String path, String fileName, String sha256) {
        Map<String, Object> args = new HashMap<>();
        // A null path stays null, a path with a scheme is sent as given, and a bare path such as
        // /app.apk is joined to https, localhost and the server's port.
        args.put("url", path == null ? null
                : path.contains("://") ? path : "https://localhost:" + server.getAddress().getPort() + path);
        args.put("fileName", fileName);
        args.put("sha256", sha256);
        return dart.call(UPDATER, "downloadAndInstall", args);
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Gives the lowercase hex of the SHA-256 digest. The first test upper-cases it, so a pass
        // means the hash comparison ignores case.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    public void verifiedDownloadStartsTheInstaller() throws Exception {
        // success true means the download matched its hash and the installer was started.
        assertEquals("success true", download("/app.apk", "app-1.2.apk", sha256(APK).toUpperCase()).toString());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        // The installer gets a content URI under the package's fileprovider authority with read
        // permission granted, not a file URI.
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the resolver shows that the URI maps to the downloaded bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void failedDownloadsAnswerErrorsAndLeaveNoFile() throws Exception {
        // The hash of a single zero byte does not match, so the answer is an integrity error. The
        // updates directory in the cache must exist and be empty afterwards.
        assertEquals("integrity", download("/app.apk", "app.apk", sha256(new byte[1])).code);
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
        // A 404 answers error code download with the status in the message, and neither failure
        // starts an activity.
        assertEquals("error download: HTTP 404", download("/gone.apk", "app.apk", sha256(APK)).toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void badArgumentsAreRefused() throws Exception {
        String sha = sha256(APK);
        // Each call breaks one argument: no URL, an empty file name, a plain http URL, a hash that
        // is not a full hex digest, and a name with a parent path. All are refused with code args.
        assertEquals("args", download(null, "app.apk", sha).code);
        assertEquals("args", download("/app.apk", "", sha).code);
        assertEquals("args", download("http://localhost/app.apk", "app.apk", sha).code);
        assertEquals("args", download("/app.apk", "app.apk", "abc").code);
        assertEquals("args", download("/app.apk", "../app.apk", sha).code);
    }
}

package com.vallelia.authshield;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a device that passes the app's checks, waiting, screen text, the stand-in server. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Makes the emulated device look like a patched, unrooted phone without USB debugging. */
    public static void realDevice() {
        ShadowBuild.setFingerprint("google/oriole/oriole:14/UQ1A.240205.004/11269751:user/release-keys");
        ShadowBuild.setTags("release-keys");
        ShadowBuild.setModel("Pixel 6");
        ShadowBuild.setProduct("oriole");
        ShadowBuild.setDevice("oriole");
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setHardware("oriole");
        ShadowBuild.setVersionSecurityPatch("2024-02-05");
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
    }

    /** Runs the main looper and lets background work go on until the condition holds (or fails after the timeout). */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews and Buttons below root, in order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** A running stand-in AuthServer (stubs/server/AuthServer.java) in its own process. */
    public static final class Server implements AutoCloseable {
        public final int port;
        public final int httpsPort;
        /** What the server printed: one line a request, with the decision it decrypted. */
        public final List<String> output = java.util.Collections.synchronizedList(new ArrayList<>());
        private final Process process;

        private Server(Process process, int port, int httpsPort) {
            this.process = process;
            this.port = port;
            this.httpsPort = httpsPort;
        }

        /** The activation XML that the QR code of this licence key carries, for plain HTTP or for HTTPS. */
        public String qrXml(String licenceKey, boolean https) throws Exception {
            return https ? get("https://127.0.0.1:" + httpsPort + "/qr?key=" + licenceKey, true)
                    : get("http://127.0.0.1:" + port + "/qr?key=" + licenceKey, false);
        }

        /**
         * Issues a login request for the licence key's user (more, e.g. "&extraSecurity=true", adds
         * parameters) and returns the payload that its push carries.
         */
        public String push(String licenceKey, String more) throws Exception {
            return get("http://127.0.0.1:" + port + "/push?key=" + licenceKey + more, false);
        }

        /** How many lines the server printed contain the text. */
        public long count(String text) {
            synchronized (output) {
                return output.stream().filter(line -> line.contains(text)).count();
            }
        }

        /** Whether a line the server printed contains the text. */
        public boolean printed(String text) {
            return count(text) > 0;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /**
     * Starts a fresh stand-in server on free loopback ports (HTTP, and HTTPS when asked) with the
     * issued codes of stubs/server/codes.txt, each unused.
     */
    public static Server startServer(boolean https) throws Exception {
        int httpsPort = https ? freePort() : 0;
        return start(0, httpsPort, "1.0", 60);
    }

    /**
     * Starts a fresh HTTP stand-in on this port (0: a free one) that answers a decision given
     * later than timeoutSeconds after its request with RequestTimeOut.
     */
    public static Server startServer(int port, int timeoutSeconds) throws Exception {
        return start(port, 0, "1.0", timeoutSeconds);
    }

    /**
     * Makes sure the time server and store version page that the app's settings name
     * (http://127.0.0.1:8080) answer, starting a stand-in there that serves the given version.
     */
    public static Server startTimeAndVersionServer(String storeVersion) throws Exception {
        long end = System.currentTimeMillis() + 300_000;
        while (true) {
            try {
                return start(8080, 0, storeVersion, 60);
            } catch (IllegalStateException busy) {
                // another run holds the port: wait for it
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(1000);
            }
        }
    }

    private static Server start(int port, int httpsPort, String version, int timeoutSeconds) throws Exception {
        File root = new File(System.getProperty("user.dir"));
        File keystore = new File(root, "target/test-server.p12");
        if (httpsPort != 0 && !keystore.exists()) {
            keystore.getParentFile().mkdirs();
            run(root, "keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "changeit");
        }
        String java = System.getProperty("java.home") + "/bin/java";
        Process process = new ProcessBuilder(java, "stubs/server/AuthServer.java", String.valueOf(port),
                String.valueOf(httpsPort), "stubs/server/codes.txt", version, keystore.getPath(), String.valueOf(timeoutSeconds))
                .directory(root).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        int bound = -1;
        String line;
        while ((line = out.readLine()) != null) {
            if (line.contains(" HTTP on 127.0.0.1:")) {
                bound = Integer.parseInt(line.replaceAll(".*HTTP on 127\\.0\\.0\\.1:(\\d+).*", "$1"));
            }
            if (bound > 0 && (httpsPort == 0 || line.contains("HTTPS on"))) {
                break;
            }
        }
        if (bound < 0) {
            process.destroy();
            throw new IllegalStateException("stand-in server did not start");
        }
        Server server = new Server(process, bound, httpsPort);
        Thread drain = new Thread(() -> {
            try {
                String printed;
                while ((printed = out.readLine()) != null) {
                    server.output.add(printed);
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return server;
    }

    private static void run(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String get(String url, boolean trustAll) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (trustAll) {
            javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
            ssl.init(null, new javax.net.ssl.TrustManager[]{new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {
                }

                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[0];
                }
            }}, null);
            ((javax.net.ssl.HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
            ((javax.net.ssl.HttpsURLConnection) connection).setHostnameVerifier((h, s) -> true);
        }
        try (var in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Writes text to a new temporary file and returns its path. */
    public static String tempFile(String suffix, byte[] content) throws Exception {
        File file = File.createTempFile("authshield", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        return file.getPath();
    }
}

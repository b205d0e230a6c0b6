/*
 * AuthServer: a stand-in for the organisation's authentication server, time server, app store
 * version page and public-IP lookup, used for local runs and tests. It is not the real server: it
 * keeps everything in memory and computes every answer from what it is sent and from what it was
 * told at start. JDK classes only.
 *
 * Run from the repository root:
 *     java stubs/server/AuthServer.java [httpPort] [httpsPort] [codesFile] [storeVersion] [keystore] [timeout]
 *   httpPort      plain HTTP port on 127.0.0.1, default 8080 (0 picks a free port; the one bound is printed)
 *   httpsPort     HTTPS port on 127.0.0.1 with the same handlers, default 0 = no HTTPS
 *   codesFile     issued activation codes, default stubs/server/codes.txt
 *   storeVersion  the newest store version served at /version, default 1.0
 *   keystore      PKCS12 keystore for HTTPS (password changeit), default stubs/server/server.p12, made by
 *     keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1
 *       -ext SAN=ip:127.0.0.1 -storetype PKCS12 -keystore stubs/server/server.p12 -storepass changeit
 *   timeout       seconds a login request may wait for its answer, default 60
 *
 * codesFile: one issued code a line, fields separated by '|', lines starting with '#' ignored:
 *     licenceKey|user|application|organisation|domain|seed|appId|noOfDays
 * seed is the QR code's Seed (Base64 of the shared secret, as AuthPushUtil.createOTP decodes it);
 * noOfDays may be empty (no reprovisioning due).
 *
 * At start it prints, for each code, the activation XML its QR code carries for each port.
 * Endpoints (POST bodies and query strings are form-encoded):
 *   /mfid/requestSession_activatePushToken.action   imei, acti_code, privateKey, device_token, mobile_type, deviceId
 *   /mfid/requestSession_updateDeviceIp.action       li, deviceId, payload, challengeResponse
 *   /mfid/requestSession_updateDeviceDecisionIp.action and /mfid/requestSession_pushResponse.action
 *                                                    username, deviceId, appId, payload, challengeResponse;
 *     pushResponse refuses a Key it never issued and answers RequestTimeOut once the timeout passed
 *   /mfid/requestSession_getAssociatedUsers.action   li, deviceId
 *   /json     {"query": "<caller's address>"}
 *   /time     the current time, also in the Date header
 *   /version  the store version
 *   /qr?key=<licence key>  the activation XML of that code for the port asked on (for tests)
 *   /push?key=<licence key>[&extraSecurity=true|deny][&city=..][&country=..]  issues a login request
 *     for that code's user and returns the "message" payload its push carries (the push itself
 *     needs Firebase: hand the payload to the app's MyFirebaseMessagingService as "message")
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in authentication server for local runs and tests; see the comment at the top of the file.
 */
public class AuthServer {

    /** One issued activation code, as read from the codes file. */
    record Code(String key, String user, String app, String org, String domain, String seed, String appId, String days) {
    }

    /** A device that activated at least one code: its private keys, push token and codes. */
    static final class Device {
        final List<PrivateKey> keys = new CopyOnWriteArrayList<>();
        final List<Code> codes = new CopyOnWriteArrayList<>();
        volatile String pushToken;
    }

    /** CryptLib's fixed IV. */
    private static final byte[] IV = "0f5d6acb7a163c5c".getBytes(StandardCharsets.UTF_8);
    private static final String HOST = "127.0.0.1";

    private static final Map<String, Code> codes = new LinkedHashMap<>();
    private static final Set<String> usedKeys = ConcurrentHashMap.newKeySet();
    private static final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Login requests issued by /push: Key to the time it was issued, in milliseconds. */
    private static final Map<String, Long> requests = new ConcurrentHashMap<>();
    private static long timeoutMillis;
    private static final SecureRandom random = new SecureRandom();
    private static String storeVersion;
    private static int httpPort, httpsPort;

    public static void main(String[] args) throws Exception {
        int wantHttp = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int wantHttps = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String codesFile = args.length > 2 ? args[2] : "stubs/server/codes.txt";
        storeVersion = args.length > 3 ? args[3] : "1.0";
        String keystore = args.length > 4 ? args[4] : "stubs/server/server.p12";
        timeoutMillis = 1000L * (args.length > 5 ? Integer.parseInt(args[5]) : 60);

        for (String line : Files.readAllLines(Path.of(codesFile))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.trim().split("\\|", -1);
            codes.put(f[0], new Code(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f.length > 7 ? f[7] : ""));
        }

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, wantHttp), 0);
        http.createContext("/", AuthServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        httpPort = http.getAddress().getPort();
        System.out.println("AuthServer (stand-in) HTTP on " + HOST + ":" + httpPort + ", store version " + storeVersion);

        if (wantHttps > 0) {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, wantHttps), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", AuthServer::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            httpsPort = https.getAddress().getPort();
            System.out.println("AuthServer (stand-in) HTTPS on " + HOST + ":" + httpsPort);
        }

        for (Code c : codes.values()) {
            System.out.println(activationXml(c, httpPort, 0));
            if (httpsPort > 0)
                System.out.println(activationXml(c, httpsPort, 1));
        }
        System.out.flush();
    }

    /** The XML an activation QR code carries, in the tag order of the app's xmlData array. */
    static String activationXml(Code c, int port, int secure) {
        String[][] tags = {{"LicenseKey", c.key()}, {"AuthIP", HOST}, {"AuthPort", "" + port},
                {"PushIP", HOST}, {"PushPort", "" + port}, {"Secure", "" + secure},
                {"UserName", c.user() + "_" + c.appId()}, {"AppName", c.app()}, {"OrgName", c.org()},
                {"Seed", c.seed()}, {"Interval", "30"}, {"LI", c.key()}, {"AppId", c.appId()},
                {"PI", (secure == 1 ? "https://" : "http://") + HOST + ":" + port + "/json"}, {"DomainName", c.domain()}};
        StringBuilder xml = new StringBuilder("<data>");
        for (String[] t : tags)
            xml.append('<').append(t[0]).append('>').append(t[1].replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(t[0]).append('>');
        return xml.append("</data>").toString();
    }

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        StringBuilder log = new StringBuilder();
        String answer;
        int status = 200;
        try {
            Map<String, String> p = params(ex);
            if (Objects.toString(ex.getRequestURI().getRawQuery(), "").contains("privateKey="))
                log.append(" privateKey in the URL");
            switch (path) {
                case "/mfid/requestSession_activatePushToken.action" -> answer = activate(p, log);
                case "/mfid/requestSession_updateDeviceIp.action" -> answer = updateIp(p, log);
                case "/mfid/requestSession_updateDeviceDecisionIp.action" -> answer = decision(p, log, false);
                case "/mfid/requestSession_pushResponse.action" -> answer = decision(p, log, true);
                case "/mfid/requestSession_getAssociatedUsers.action" -> answer = associatedUsers(p, log);
                case "/json" -> answer = "{\"query\":\"" + ex.getRemoteAddress().getAddress().getHostAddress() + "\"}";
                case "/time" -> answer = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
                case "/version" -> answer = storeVersion;
                case "/qr" -> {
                    Code c = codes.get(p.getOrDefault("key", ""));
                    boolean secure = ex instanceof HttpsExchange;
                    answer = c == null ? "Unknown licence key" : activationXml(c, secure ? httpsPort : httpPort, secure ? 1 : 0);
                    status = c == null ? 404 : 200;
                }
                case "/push" -> {
                    Code c = codes.get(p.getOrDefault("key", ""));
                    answer = c == null ? "Unknown licence key" : push(c, p, ex.getRemoteAddress().getAddress().getHostAddress());
                    status = c == null ? 404 : 200;
                }
                default -> {
                    answer = "Not found";
                    status = 404;
                }
            }
        } catch (Exception e) {
            answer = "error";
            log.append(" ").append(e);
        }
        try {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (answer.startsWith("{") || answer.startsWith("[")
                    ? "application/json" : path.equals("/qr") ? "text/xml" : "text/plain") + "; charset=utf-8");
            ex.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            log.append(" reply failed: ").append(e);
        } finally {
            ex.close();
        }
        System.out.println(ex.getRequestMethod() + " " + path + log + " -> " + answer);
    }

    /** Parameters from the query string and a form-encoded body; a later one wins. */
    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (Objects.toString(ex.getRequestURI().getRawQuery(), "") + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    static String activate(Map<String, String> p, StringBuilder log) throws Exception {
        String key = p.getOrDefault("acti_code", "").trim();
        // LicenseFragment sends deviceId; MannualFragment sends only imei, which holds the same id.
        String deviceId = p.getOrDefault("deviceId", p.getOrDefault("imei", "")).trim();
        log.append(" acti_code=").append(key).append(" deviceId=").append(deviceId);
        if (key.isEmpty())
            return "Activation key field is empty.Please provide data to Activation key field";
        Code c = codes.get(key);
        if (c == null)
            return "Activation key field is invalid.";
        if (usedKeys.contains(key))
            return "License key is already used.";
        if (p.getOrDefault("mobile_type", "").isEmpty())
            return "Mobile type field is empty.Please provide data to Activation key field";
        if (deviceId.isEmpty())
            return "device id is empty";
        PrivateKey privateKey;
        try {
            // A Base64 key put unencoded into a URL would bring each '+' as a space.
            byte[] der = Base64.getDecoder().decode(p.getOrDefault("privateKey", "").replace(' ', '+'));
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            return "Activation not completed.Try again later!";
        }
        if (!usedKeys.add(key))
            return "License key is already used.";
        Device d = devices.computeIfAbsent(deviceId, id -> new Device());
        d.keys.add(privateKey);
        d.codes.add(c);
        d.pushToken = p.getOrDefault("device_token", "");
        byte[] pw = new byte[12];
        random.nextBytes(pw);
        return "{\"User\":\"" + json(c.user()) + "\",\"Password\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(pw)
                + "\",\"Status\":\"Success\",\"Device\":\"" + json(deviceId) + "\"}";
    }

    static String updateIp(Map<String, String> p, StringBuilder log) {
        String deviceId = p.getOrDefault("deviceId", "");
        log.append(" li=").append(p.get("li")).append(" deviceId=").append(deviceId);
        if (deviceId.isEmpty())
            return "device id is empty";
        Device d = devices.get(deviceId);
        if (d == null)
            return "Device not registered";
        String json = decrypt(d, p, log);
        if (json == null)
            return "Decryption failed";
        return "success_" + ("1".equals(field(json, "ipType")) ? "1" : "0");
    }

    /** Issues a login request for the code's user: a new Key, recorded with its time, in the push payload. */
    static String push(Code c, Map<String, String> p, String ip) {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        String key = HexFormat.of().formatHex(bytes);
        requests.put(key, System.currentTimeMillis());
        String extra = p.containsKey("extraSecurity") ? ",\"extraSecurity\":\"" + json(p.get("extraSecurity")) + "\"" : "";
        return "{\"User\":\"" + json(c.user()) + "\",\"AppName\":\"" + json(c.app()) + "\",\"Organization\":\""
                + json(c.org()) + "\",\"IP\":\"" + json(ip) + "\",\"Date\":\""
                + DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH).format(LocalDate.now()) + "\",\"Key\":\""
                + key + "\",\"appId\":\"" + json(c.appId()) + "\",\"city\":\"" + json(p.getOrDefault("city", ""))
                + "\",\"country\":\"" + json(p.getOrDefault("country", "")) + "\"" + extra + "}";
    }

    /** A decision on a request; for pushResponse its Key must have been issued within the timeout. */
    static String decision(Map<String, String> p, StringBuilder log, boolean issued) {
        String user = p.getOrDefault("username", ""), appId = p.getOrDefault("appId", ""), deviceId = p.getOrDefault("deviceId", "");
        log.append(" username=").append(user).append(" appId=").append(appId).append(" deviceId=").append(deviceId);
        if (user.isEmpty())
            return "Please enter username";
        if (appId.isEmpty())
            return "Please enter Application Name";
        if (deviceId.isEmpty())
            return "device id is empty";
        Device d = devices.get(deviceId);
        if (d == null)
            return "Device not registered";
        if (d.codes.stream().noneMatch(c -> c.user().equalsIgnoreCase(user)))
            return "User is not associated to PushToken";
        String json = decrypt(d, p, log);
        if (json == null)
            return "Decryption failed";
        log.append(" decision=").append(field(json, "decision")).append(" key=").append(field(json, "key"));
        if (!issued)
            return "success";
        Long time = requests.get(Objects.toString(field(json, "key"), ""));
        if (time == null)
            return "Request not found";
        return System.currentTimeMillis() - time > timeoutMillis ? "RequestTimeOut" : "success";
    }

    static String associatedUsers(Map<String, String> p, StringBuilder log) {
        log.append(" li=").append(p.get("li")).append(" deviceId=").append(p.get("deviceId"));
        Device d = devices.get(p.getOrDefault("deviceId", ""));
        List<String> rows = new ArrayList<>();
        for (Code c : d == null ? List.<Code>of() : d.codes)
            rows.add("{\"appId\":\"" + json(c.appId()) + "\",\"domainName\":\"" + json(c.domain()) + "\",\"username\":\""
                    + json(c.user()) + "\",\"reProvisioningStatus\":\"" + !c.days().isEmpty() + "\",\"noOfDays\":"
                    + (c.days().isEmpty() ? "0" : c.days()) + "}");
        return "[" + String.join(",", rows) + "]";
    }

    /**
     * Undoes the app's request encryption: challengeResponse is a 16-character key RSA-encrypted
     * (PKCS#1 v1.5) with the public half of one of the device's keys; the payload is AES/CBC with
     * the first 32 hex digits of its SHA-256 as key and CryptLib's IV. Null when nothing fits.
     */
    static String decrypt(Device d, Map<String, String> p, StringBuilder log) {
        for (PrivateKey k : d.keys) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, k);
                String shared = new String(rsa.doFinal(Base64.getMimeDecoder().decode(p.getOrDefault("challengeResponse", ""))),
                        StandardCharsets.UTF_8);
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(shared.getBytes(StandardCharsets.UTF_8)))
                    hex.append(String.format("%02x", b));
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(IV));
                String json = new String(aes.doFinal(Base64.getMimeDecoder().decode(p.getOrDefault("payload", ""))),
                        StandardCharsets.UTF_8);
                log.append(" challengeKey=").append(shared).append(" payload=").append(json);
                return json;
            } catch (Exception e) {
                // not this key; try the device's next one
            }
        }
        return null;
    }

    /** The value of a top-level string or number field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

/*
 * Stand-in for BetterChat's update server at https://app-host.example/betterchat/, which can't be
 * had here. It serves, over HTTPS on this machine's port 443, the update manifest at
 * /betterchat/apk_update.php and the APK file it is given at /betterchat/BetterChat.apk; anything
 * else gets 404. sha256 and size_bytes come from the file, the version, notes and required flag
 * from the arguments. The JVM's hosts file points app-host.example at this machine, and its trust
 * store holds the certificate in the key store named by the update.keystore property.
 */
package example.apphost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServer {
    private static final char[] KEY_STORE_PASSWORD = "betterchat".toCharArray();
    private final HttpsServer server;

    private UpdateServer(HttpsServer server) {
        this.server = server;
    }

    public static UpdateServer start(File apk, long versionCode, String versionName, List<String> notes, boolean required)
            throws Exception {
        byte[] apkBytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha256 = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(apkBytes)) {
            sha256.append(String.format("%02x", item & 0xff));
        }
        byte[] manifest = new JSONObject()
                .put("success", true)
                .put("package_id", "sch.smksadam.betterchat")
                .put("version_code", versionCode)
                .put("version_name", versionName)
                .put("apk_url", "https://app-host.example/betterchat/BetterChat.apk")
                .put("sha256", sha256.toString())
                .put("size_bytes", apkBytes.length)
                .put("required", required)
                .put("release_notes", new JSONArray(notes))
                .toString()
                .getBytes(StandardCharsets.UTF_8);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("update.keystore"))) {
            keyStore.load(input, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("/betterchat/apk_update.php".equals(path)) {
                send(exchange, 200, "application/json", manifest);
            } else if ("/betterchat/BetterChat.apk".equals(path)) {
                send(exchange, 200, "application/vnd.android.package-archive", apkBytes);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return new UpdateServer(server);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}

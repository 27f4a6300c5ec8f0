// Stand-in for the app's update server, which can't be had here. It serves the newest release of a
// folder over HTTPS on localhost: <code>.apk with <code>.json beside it (display_version, notes,
// min_sdk, application_id); size, hash and paths come from the APK file itself.
// From the project's root: java stubs/updateserver/UpdateServer.java <port> <releases folder>
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final String RELEASES = "/mobile/v1/releases/android/";
    private static final char[] PASSWORD = "brimelix".toCharArray();

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Update-Server läuft auf https://localhost:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port. The certificate is stubs/localhost.p12, for localhost only. */
    public static HttpsServer start(int port, Path releases) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("stubs", "localhost.p12"))) {
            store.load(input, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, releases);
            } catch (Exception error) {
                throw new IOException(error);
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path releases) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Path apk = releases.resolve(path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/health")) {
            send(exchange, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(RELEASES + "latest")) {
            send(exchange, latest(releases).getBytes(StandardCharsets.UTF_8));
        } else if (path.matches(RELEASES + "[0-9]+\\.apk") && Files.isRegularFile(apk)) {
            send(exchange, Files.readAllBytes(apk));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String latest(Path releases) throws Exception {
        long newest = 0;
        try (DirectoryStream<Path> apks = Files.newDirectoryStream(releases, "*.apk")) {
            for (Path apk : apks) {
                String name = apk.getFileName().toString();
                newest = Math.max(newest, Long.parseLong(name.substring(0, name.length() - 4)));
            }
        }
        if (newest == 0) return "{\"available\":false}";
        byte[] apk = Files.readAllBytes(releases.resolve(newest + ".apk"));
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        // The release's own object, with the fields computed from its APK added before its end.
        String info = Files.readString(releases.resolve(newest + ".json")).trim();
        return info.substring(0, info.lastIndexOf('}')) + ",\"available\":true,\"version_code\":" + newest
                + ",\"size\":" + apk.length + ",\"sha256\":\"" + sha + "\",\"download_path\":\""
                + RELEASES + newest + ".apk\"}";
    }
}

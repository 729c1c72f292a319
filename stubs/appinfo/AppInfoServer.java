/*
 * Acts as an HTTPS proxy on the loopback address for one host, but unlike a standard CONNECT proxy
 * it never opens a tunnel to that host: after the 200 reply it ends TLS itself with a certificate
 * made by keytool, reads one request, answers from the given file or with 404, and closes.
 */
package appinfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * STAND-IN for the site's app-info API, https://app-portal.example/api/app/info, which can't be
 * had here. It is an HTTPS proxy on this machine for that one host: it takes the CONNECT for
 * app-portal.example:443, speaks TLS with a certificate for that name that keytool makes here
 * (never committed), and answers GET /api/app/info with the JSON of the file it was given, read
 * anew for each request; any other path gets 404. The unchanged app reaches it through the JVM's
 * settings -Dhttps.proxyHost, -Dhttps.proxyPort and -Djavax.net.ssl.trustStore.
 *
 * Run: java stubs/appinfo/AppInfoServer.java INFO.json [PORT] [KEY_DIR]   (PORT 8443, KEY_DIR target/stub-tls)
 */
public class AppInfoServer implements Closeable {

    public static final String HOST = "app-portal.example";
    private static final String PASSWORD = "changeit";

    private final Path json;
    private final Path trustStore;
    private final ServerSocket server;
    private final SSLSocketFactory tls;

    public AppInfoServer(Path json, int port, Path keyDir) throws Exception {
        this.json = json;
        Path keyStore = keyDir.resolve("server.p12");
        this.trustStore = keyDir.resolve("truststore.jks");
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) makeKeys(keyDir, keyStore);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        this.tls = context.getSocketFactory();

        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "app-info-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The JKS file that trusts this stand-in's certificate (no password needed to read it). */
    public Path trustStore() {
        return trustStore;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    // A key pair for HOST, and a trust store holding its certificate, made by keytool
    private static void makeKeys(Path keyDir, Path keyStore) throws Exception {
        Files.createDirectories(keyDir);
        Files.deleteIfExists(keyStore);
        Path cert = keyDir.resolve("server.crt");
        Path trustStore = keyDir.resolve("truststore.jks");
        Files.deleteIfExists(trustStore);
        keytool("-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", HOST, "-rfc", "-file", cert.toString(),
                "-keystore", keyStore.toString(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", HOST, "-file", cert.toString(), "-storetype", "JKS",
                "-keystore", trustStore.toString(), "-storepass", PASSWORD);
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "app-info-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket raw = socket) {
            String[] connect = readHead(raw.getInputStream()).split(" ");
            OutputStream out = raw.getOutputStream();
            if (connect.length < 2 || !"CONNECT".equals(connect[0]) || !(HOST + ":443").equals(connect[1])) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // A standard proxy would relay bytes to the named host at this point; here the same
            // socket is wrapped in server-side TLS, so the client must accept the locally made
            // certificate through the trust store this class writes.
            try (SSLSocket secure = (SSLSocket) tls.createSocket(raw, HOST, 443, false)) {
                secure.setUseClientMode(false);
                String[] request = readHead(secure.getInputStream()).split(" ");
                boolean found = request.length >= 2 && "GET".equals(request[0])
                        && "/api/app/info".equals(request[1].split("\\?")[0]);
                byte[] body = found ? Files.readAllBytes(json) : "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
                String head = "HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\n"
                        + "Content-Type: application/json\r\n"
                        + "Content-Length: " + body.length + "\r\n"
                        + "Connection: close\r\n\r\n";
                OutputStream secureOut = secure.getOutputStream();
                secureOut.write(head.getBytes(StandardCharsets.US_ASCII));
                secureOut.write(body);
                secureOut.flush();
            }
        } catch (IOException e) {
            System.err.println("app-info stand-in: " + e.getMessage());
        }
    }

    // Reads a request head byte by byte, so that nothing after it (the TLS handshake) is taken,
    // and returns its first line
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) return text.substring(0, text.indexOf("\r\n"));
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/appinfo/AppInfoServer.java INFO.json [PORT] [KEY_DIR]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        Path keyDir = Path.of(args.length > 2 ? args[2] : "target/stub-tls");
        AppInfoServer server = new AppInfoServer(Path.of(args[0]), port, keyDir);
        System.out.println("App-info stand-in for https://" + HOST + "/api/app/info on localhost:" + server.port()
                + ", serving " + args[0]);
        System.out.println("Start the app with: -Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + server.port()
                + " -Djavax.net.ssl.trustStore=" + server.trustStore());
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the school's portal (https://portal.example/MobileApp/User/Service), which can't be had here.
 * A plain-socket server on this machine that the app reaches as its HTTPS proxy (https.proxyHost and
 * https.proxyPort). Inside each tunnel it speaks TLS with a throwaway certificate for portal.example, made
 * with the JDK's keytool, which only the tests trust (trustingFactory). It answers the login (sid=1) from
 * logins.txt and records device registrations (sid=16).
 */
package portal;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PortalStub implements Closeable {

    private static final String SERVICE_PATH = "/MobileApp/User/Service";
    private static final String FAILED = "[{\"ServiceStatus\":\"101\"}]";
    private static final char[] PASSWORD = "portal-stub".toCharArray();
    /** The certificate and key, made once for the whole test run. */
    private static KeyStore keyStore;

    private final List<String[]> logins = new ArrayList<>();
    /** The device id registered for each LogInId. */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;
    private final SSLContext server = SSLContext.getInstance("TLS");
    private final SSLContext client = SSLContext.getInstance("TLS");

    public PortalStub() throws Exception {
        KeyStore store = keyStore();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        server.init(keys.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        client.init(null, trust.getTrustManagers(), null);
        for (String line : Files.readAllLines(Paths.get("stubs/portal/logins.txt"))) {
            if (!line.startsWith("#")) {
                logins.add(line.split("\\|"));
            }
        }
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "portal-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File keyStoreFile = File.createTempFile("portal-stub", ".p12");
            keyStoreFile.delete();
            keyStoreFile.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=portal.example", "-ext", "SAN=dns:portal.example",
                    "-validity", "1").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the stand-in's certificate");
            }
            KeyStore made = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                made.load(in, PASSWORD);
            }
            keyStore = made;
        }
        return keyStore;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** A client socket factory that trusts this stand-in's certificate. */
    public SSLSocketFactory trustingFactory() {
        return client.getSocketFactory();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                answer(socket);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        // As the proxy it first gets CONNECT portal.example:443 HTTP/1.1, then the app's TLS in that tunnel.
        readTarget(socket);
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        SSLSocket tunnel = (SSLSocket) server.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
        tunnel.setUseClientMode(false);
        String[] pathAndQuery = readTarget(tunnel).split("\\?", 2);
        String status = "200 OK";
        String body;
        if (pathAndQuery[0].equals(SERVICE_PATH)) {
            body = service(parseQuery(pathAndQuery.length > 1 ? pathAndQuery[1] : ""));
        } else {
            status = "404 Not Found";
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = tunnel.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
        tunnel.close();
    }

    /** Reads a request's line and headers, and gives its target. */
    private static String readTarget(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String target = in.readLine().split(" ")[1];
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }
        return target;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            parameters.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return parameters;
    }

    private String service(Map<String, String> parameters) {
        String sid = String.valueOf(parameters.get("sid"));
        if (sid.equals("1")) {
            return login(parameters.get("loginid"), parameters.get("loginpwd"));
        }
        if (sid.equals("16") && parameters.containsKey("loginid")) {
            registrations.put(parameters.get("loginid"), String.valueOf(parameters.get("deviceid")));
            return "[{\"ServiceStatus\":\"100\"}]";
        }
        return FAILED;
    }

    private String login(String loginId, String password) {
        StringBuilder pupils = new StringBuilder();
        for (String[] login : logins) {
            if (login[0].equals(loginId) && login[1].equals(password)) {
                pupils.append(pupils.length() == 0 ? "[" : ",")
                        .append("{\"ServiceStatus\":\"100\",\"LogInId\":\"").append(login[2])
                        .append("\",\"StudId\":\"").append(login[3])
                        .append("\",\"StudentName\":\"").append(login[4])
                        .append("\",\"ClassName\":\"").append(login[5])
                        .append("\",\"SectionName\":\"").append(login[6])
                        .append("\",\"InstName\":\"").append(login[7]).append("\"}");
            }
        }
        return pupils.length() == 0 ? FAILED : pupils.append("]").toString();
    }
}

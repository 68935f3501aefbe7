/*
 * Stand-in for the school's portal (http://portal.example/MobileApp/User/Service), which can't be had here.
 * A plain-socket HTTP server on this machine that the app reaches as its HTTP proxy (http.proxyHost and
 * http.proxyPort): it answers the login (sid=1) from logins.txt and records device registrations (sid=16).
 */
package portal;

import java.io.BufferedReader;
import java.io.Closeable;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalStub implements Closeable {

    private static final String SERVICE_PATH = "/MobileApp/User/Service";
    private static final String FAILED = "[{\"ServiceStatus\":\"101\"}]";

    private final List<String[]> logins = new ArrayList<>();
    /** The device id registered for each LogInId. */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;

    public PortalStub() throws IOException {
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

    public int getPort() {
        return serverSocket.getLocalPort();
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
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // As a proxy it gets the absolute form: GET http://portal.example/MobileApp/User/Service?... HTTP/1.1
        String target = in.readLine().split(" ")[1];
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }
        if (target.startsWith("http://")) {
            target = target.substring(target.indexOf('/', "http://".length()));
        }
        String[] pathAndQuery = target.split("\\?", 2);
        String status = "200 OK";
        String body;
        if (pathAndQuery[0].equals(SERVICE_PATH)) {
            body = service(parseQuery(pathAndQuery.length > 1 ? pathAndQuery[1] : ""));
        } else {
            status = "404 Not Found";
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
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

/*
 * Stand-in for the podcast hosts (stubs/, not part of the app): a small HTTP server that serves the
 * files of one folder (by default stubs/files: a sample RSS feed, a short WAV file and a stream
 * server's 7.html statistics page) with their content types and sizes. It answers for any host:
 * point Java's http.proxyHost / http.proxyPort at it, and every http:// address the app asks for
 * comes here as a proxy request. The file served is the last part of the path, with the query
 * left out, so http://any.host/Podcast11049/feed.xml gets feed.xml.
 *
 * Standalone: java podcasthost.PodcastHostServer [port [folder]]   (port 8080, folder stubs/files)
 * Tests: PodcastHostServer.start(folder) listens on a free port and sets the proxy properties.
 */
package podcasthost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Handles one connection at a time on the thread that runs it, one request per connection; stop
 * clears the proxy properties only while they still name this server's port.
 */
public class PodcastHostServer implements Runnable {
    private final ServerSocket socket;
    private final File folder;

    public PodcastHostServer(int port, File folder) throws IOException {
        this.socket = new ServerSocket(port);
        this.folder = folder;
    }

    public int getPort() {return socket.getLocalPort();}

    /** Starts a server on a free port and routes this JVM's http:// requests to it. */
    public static PodcastHostServer start(File folder) throws IOException {
        final PodcastHostServer server = new PodcastHostServer(0, folder);
        final Thread thread = new Thread(server, "PodcastHostServer");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    public static void main(String[] args) throws IOException {
        final PodcastHostServer server = new PodcastHostServer((args.length > 0) ? Integer.parseInt(args[0]) : 8080,
            new File((args.length > 1) ? args[1] : "stubs/files"));
        System.out.println("Serving " + server.folder + " on port " + server.getPort()
            + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
        server.run();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                if (!socket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /** Closes the server, and drops the proxy settings that start made. */
    public void stop() throws IOException {
        socket.close();
        if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Answers one request: "GET http://host/path HTTP/1.1" through a proxy, or "GET /path HTTP/1.1". */
    private void answer(Socket client) throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
            StandardCharsets.ISO_8859_1));
        final String requestLine = in.readLine();
        for (String header = in.readLine(); (header != null) && !header.isEmpty(); header = in.readLine()) {
            // The headers are read and not needed.
        }
        final String[] parts = (requestLine == null) ? new String[0] : requestLine.split(" ");
        final OutputStream out = client.getOutputStream();
        if ((parts.length < 2) || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
            out.write("HTTP/1.0 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        String path = parts[1].replaceFirst("[?#].*$", "");
        // Only the last segment names the file, so the host and any folders in the address are
        // ignored, unlike a real host.
        path = path.substring(path.lastIndexOf('/') + 1);
        final File file = new File(folder, path);
        if (path.isEmpty() || !file.isFile()) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        final byte[] body = Files.readAllBytes(file.toPath());
        // Every found file gets a full 200 answer, whatever the ignored request headers asked for,
        // such as a Range.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(path) + "\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (parts[0].equals("GET"))
            out.write(body);
        out.flush();
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml"))
            return "application/rss+xml; charset=utf-8";
        if (name.endsWith(".html"))
            return "text/html; charset=utf-8";
        if (name.endsWith(".wav"))
            return "audio/wav";
        return name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }
}

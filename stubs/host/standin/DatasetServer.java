package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HOST PART, not app code: plays the dataset update server, on 127.0.0.1 at a free port. Its
 * update query (updateURL(), which the app takes from the system property "datasetUpdateURL")
 * answers with the address of the newest dataset_vN.zip in the folder it serves, or with nothing
 * if the folder holds none; every file of the folder is served under /files/ by its name.
 */
public class DatasetServer {
    private static final Pattern DATASET = Pattern.compile("dataset_v(\\d+)\\.zip");
    private final File folder;
    private final HttpServer server;

    public DatasetServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update", exchange -> answer(exchange, newest().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/files/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            answer(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        });
        server.start();
    }

    public String updateURL() {
        return base() + "update";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private String newest() {
        String newest = "";
        int version = 0;
        for (String name : folder.list()) {
            Matcher m = DATASET.matcher(name);
            if (m.matches() && Integer.parseInt(m.group(1)) > version) {
                version = Integer.parseInt(m.group(1));
                newest = base() + "files/" + name + "\n";
            }
        }
        return newest;
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}

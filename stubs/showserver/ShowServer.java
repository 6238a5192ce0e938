/*
 * Stand-in for the show server, which can't be had here. It serves what FOLDER holds:
 * sync_number -1 answers a zip of FOLDER/<client_key>/<show_key>.sqlite, any other number N
 * answers FOLDER/<client_key>/<show_key>-N.sync, and a missing file answers 404.
 *
 * java stubs/showserver/ShowServer.java PORT FOLDER
 */
package showserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShowServer {
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            boolean wholeDb = "-1".equals(query.get("sync_number"));
            String name = query.get("show_key") + (wholeDb ? ".sqlite" : "-" + query.get("sync_number") + ".sync");
            File file = new File(new File(folder, String.valueOf(query.get("client_key"))), name);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (wholeDb) {
                    ZipOutputStream zip = new ZipOutputStream(out);
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.finish();
                } else {
                    Files.copy(file.toPath(), out);
                }
            }
        });
        server.start();
        return server;
    }

    // The value to store as the app's web_services setting; the app appends the client key
    public static String webServicesUrl(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/webservices/eshow/mobile_services_ios7.cfc?method=client_server&client_key=";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + "; set web_services to " + webServicesUrl(server));
    }
}

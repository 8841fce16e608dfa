/*
 * Stand-in for the forms-list web app behind the script address, which can't be had here; it is
 * not part of the app's build. Run as: java stubs/FormsServer.java PORT FILE
 * It answers each request with a JSON array of FILE's lines, one form a line in the app's form
 * "title~~~~form id~~~~edit address~~~~share address~~~~response count". FILE is read anew each
 * time, so raising a count in it stands for new responses.
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FormsServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            StringBuilder json = new StringBuilder("[");
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                if (line.isBlank())
                    continue;
                if (json.length() > 1)
                    json.append(',');
                json.append('"').append(line.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Forms server on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }
}

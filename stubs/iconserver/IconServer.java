// Stand-in for the maker's recommended-apps server, which can't be had here. Run it with
//   java stubs/iconserver/IconServer.java [port] [folder]
// (port 8765, folder stubs/iconserver by default) and point the app's sentouin.iconBase at
// http://127.0.0.1:<port>/app_icon/. icon.php answers with the apps listed in apps.txt in that
// folder, one "name-package" a line, joined with "--"; icon/<name>.png serves <name>.png from
// that folder; anything else is 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IconServer {

    private static final Pattern ICON = Pattern.compile("/app_icon/icon/(\\w+)\\.png");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs/iconserver");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher icon = ICON.matcher(path);
            if (path.equals("/app_icon/icon.php")) {
                String apps = String.join("--", Files.readAllLines(folder.resolve("apps.txt")).stream()
                        .filter(line -> !line.isBlank()).toList());
                answer(exchange, 200, apps.getBytes(StandardCharsets.UTF_8));
            } else if (icon.matches() && Files.isRegularFile(folder.resolve(icon.group(1) + ".png"))) {
                answer(exchange, 200, Files.readAllBytes(folder.resolve(icon.group(1) + ".png")));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("Icon server on http://127.0.0.1:" + port + "/app_icon/");
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

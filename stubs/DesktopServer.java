// Stand-in for the desktop server that the app connects to. The real one is another program that
// drives the computer's mouse, keyboard and media; this one only serves plain pages on port 7782:
// "/" links the three control pages, "/mouse", "/teclado" and "/midia" answer small pages,
// "/hostname" answers this machine's host name as plain text, and anything else is 404.
// Run: java stubs/DesktopServer.java [address]   (127.0.0.1 when no address is given)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class DesktopServer {

    private static final int PORT = 7782;
    private static final List<String> PAGES = List.of("/mouse", "/teclado", "/midia");

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), PORT), 0);
        server.createContext("/", DesktopServer::handle);
        server.start();
        System.out.println("Stand-in desktop server on http:/" + server.getAddress() + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/hostname")) {
            respond(exchange, 200, "text/plain", InetAddress.getLocalHost().getHostName());
        } else if (path.equals("/")) {
            StringBuilder links = new StringBuilder();
            for (String page : PAGES) {
                links.append("<a href=\"").append(page).append("\">").append(page.substring(1)).append("</a> ");
            }
            respond(exchange, 200, "text/html", page("Servidor", links.toString()));
        } else if (PAGES.contains(path)) {
            respond(exchange, 200, "text/html", page(path.substring(1), "<a href=\"/\">voltar</a>"));
        } else {
            respond(exchange, 404, "text/plain", "404");
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + body + "</body></html>";
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

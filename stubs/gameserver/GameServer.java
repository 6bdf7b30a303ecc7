/*
 * Stand-in for the game's server, which is not here. It answers the app's POSTs to /api/token/ and
 * /api/payment/ with {"success":true}, keeps the form fields that it was sent, and serves files from a
 * folder on GET (sprite images).
 */
package gameserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GameServer
{
    /** The form fields of each POST, oldest first, by path. */
    public final Map<String, BlockingQueue<Map<String, String>>> received = new HashMap<>();

    private final HttpServer server;

    public GameServer(int port, File folder) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        for (String path : new String[] {"/api/token/", "/api/payment/"})
        {
            BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
            received.put(path, posts);
            server.createContext(path, exchange ->
            {
                posts.add(form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
                answer(exchange, 200, "{\"success\":true}".getBytes(UTF_8));
            });
        }
        server.createContext("/", exchange ->
        {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile())
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            else
                answer(exchange, 404, new byte[0]);
        });
        server.start();
    }

    static Map<String, String> form(String body)
    {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&"))
        {
            String[] field = pair.split("=", 2);
            if (field.length == 2)
                fields.put(URLDecoder.decode(field[0], UTF_8),
                           URLDecoder.decode(field[1], UTF_8));
        }
        return fields;
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        new GameServer(Integer.parseInt(args[0]), new File(args[1]));
    }
}

/*
 * Stand-in for the favourites server (https://fav.example/addFavTask.do can't be had here): a small
 * working server on loopback. It is given its users (userId to loginCode) when it starts, keeps each
 * user's links, and answers POST /addFavTask.do with {"rtn":1} or {"rtn":0,"msg":...}.
 */
package favserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavServer {

    private final Map<String, String> loginCodes;
    private final Map<String, List<String>> links = new HashMap<>();
    private final HttpServer server;

    public FavServer(Map<String, String> loginCodes) throws IOException {
        this.loginCodes = loginCodes;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/addFavTask.do", this::addFav);
        server.start();
    }

    /** The base URL to point the app's requests at (the setting fav.server). */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** The links kept for userId, in the order they came. */
    public synchronized List<String> links(String userId) {
        return new ArrayList<>(links.getOrDefault(userId, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void addFav(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String userId = form.get("userId");
        String url = form.get("url");
        String reply;
        if (userId == null || !loginCodes.containsKey(userId) || !loginCodes.get(userId).equals(form.get("loginCode"))) {
            reply = "{\"rtn\":0,\"msg\":\"请先登录\"}";
        } else if (url == null || url.isEmpty()) {
            reply = "{\"rtn\":0,\"msg\":\"缺少链接\"}";
        } else if (links(userId).contains(url)) {
            reply = "{\"rtn\":0,\"msg\":\"该链接已收藏\"}";
        } else {
            links.computeIfAbsent(userId, user -> new ArrayList<>()).add(url);
            reply = "{\"rtn\":1}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the family server, which is not part of this project: a JDK HttpServer on
 * 127.0.0.1 that answers GET /state, POST /sync, POST /logout and POST /location as RemoteSync
 * calls them, from a state of tokens (role, familyId, the child's policy) that it keeps in memory.
 * Start: FamilyServer PORT STATE_FILE, e.g. with stubs/server/state.json.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FamilyServer {
    /** Accounts by token; each has role and familyId, a child also policy, and optionally message and permit. */
    public final JSONObject tokens;
    private final HttpServer http;

    public FamilyServer(int port, JSONObject state) throws IOException, JSONException {
        this.tokens = state.getJSONObject("tokens");
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            synchronized (tokens) {
                JSONObject account = tokens.optJSONObject(token);
                String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                if (account == null) {
                    status = 401;
                    answer.put("message", "세션이 만료됐어요. 다시 연결해 주세요.");
                } else if (route.equals("GET /state")) {
                    answer = stateOf(account);
                } else if (route.equals("POST /sync")) {
                    // The child's report is kept; the policy carries the larger used time.
                    account.put("reportedApps", request.optJSONArray("apps"));
                    JSONObject policy = account.getJSONObject("policy");
                    policy.put("usedTotal", Math.max(policy.optLong("usedTotal"), request.getLong("usedTotal")));
                    answer = stateOf(account);
                } else if (route.equals("POST /logout")) {
                    if (account.has("permit") && !account.getString("permit").equals(request.optString("permit"))) {
                        status = 403;
                        answer.put("message", "보호자 허락 코드가 맞지 않아요.");
                    } else {
                        tokens.remove(token);
                    }
                } else if (route.equals("POST /location")) {
                    account.append("locations", request);
                } else {
                    status = 404;
                    answer.put("message", "Not found: " + route);
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject(Map.of("message", String.valueOf(e.getMessage())));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject stateOf(JSONObject account) throws JSONException {
        JSONObject state = new JSONObject()
                .put("role", account.getString("role"))
                .put("family", new JSONObject().put("id", account.getString("familyId")))
                .put("message", account.optString("message"));
        if (account.has("policy")) {
            state.put("policy", account.getJSONObject("policy"));
        }
        return state;
    }

    public static void main(String[] args) throws Exception {
        JSONObject state = new JSONObject(Files.readString(Path.of(args[1])));
        FamilyServer server = new FamilyServer(Integer.parseInt(args[0]), state);
        System.out.println("Family server stand-in on " + server.endpoint());
    }
}

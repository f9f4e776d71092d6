/*
 * Serves JSON over HTTP on a loopback address at a port the system picks, and sends each path
 * under /api/ to one handler by exact match. Handlers run under the server's lock, so changes to
 * shared state do not interleave. An empty body counts as an empty request, a path with no handler
 * gets 404, and any JSON error, in the request or while answering, gets 400. Login and refresh
 * give out random UUID tokens kept in an in-memory map. New accounts, favorites and view or click
 * counts are written into the data object passed in, so a caller holding that object sees them.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for the app's backend, which can't be had here: a small HTTP server on this machine
 * that answers the POST paths StartupApi calls. Accounts, menu groups, promotions, page contents
 * and the service values come from a data file (backend-data.json beside this file, or another
 * one a run names); tokens, favorites and counts live in memory while it runs.
 */
public final class BackendServer {
    public static final String DEFAULT_DATA = "stubs/backend/backend-data.json";
    private static final int PAGE_SIZE = 10;
    private static final long TOKEN_SECONDS = 3600;

    private final JSONObject data;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final HttpServer server;

    public BackendServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static JSONObject readData(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** The address to give StartupApi.serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject answer;
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), request);
            }
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "not_found");
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            body = "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/api/account/login": return login(request);
            case "/api/account/refresh_token": return refreshToken(request);
            case "/api/account/push_token_register": return registerPushToken(request);
            case "/api/account/link_status": return linkStatus(request);
            case "/api/service/status": return serviceStatus();
            case "/api/product/promotion_view": return promotionView(request);
            case "/api/product/promotion_count": return promotionCount(request);
            case "/api/product/promotion_favorite": return promotionFavorite(request);
            default: return null;
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        JSONObject account;
        if ("google".equals(request.optString("auth_type"))) {
            String email = googleEmail(request.optString("auth_token"));
            if (email == null) return error("auth_incorrect");
            account = findAccount(email);
            if (account == null) {
                account = new JSONObject().put("user_id", accounts().length() + 1).put("email", email).put("external", "google");
                accounts().put(account);
            } else if (!"google".equals(account.optString("external"))) {
                return error("auth_incorrect");
            }
        } else {
            account = findAccount(request.optString("email"));
            if (account != null && !account.optString("external").isEmpty()) {
                return error("external_login_exist_" + account.optString("external"));
            }
            if (account == null || !account.optString("password").equals(request.optString("password"))) {
                return error("auth_incorrect");
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        if (account.optBoolean("otp")) {
            return new JSONObject().put("otp_required_user_id", account.getLong("user_id")).put("otp_required_access_token", token);
        }
        return userInfo(account, token);
    }

    /** The email in the payload of a Google id token (header.payload.signature, base64url JSON). */
    private static String googleEmail(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) return null;
        try {
            String email = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).optString("email");
            return email.isEmpty() ? null : email;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private JSONObject refreshToken(JSONObject request) throws JSONException {
        JSONObject account = tokens.remove(request.optString("access_token"));
        if (account == null) return error("invalid_token");
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return userInfo(account, token);
    }

    private JSONObject registerPushToken(JSONObject request) throws JSONException {
        JSONObject account = tokens.get(request.optString("access_token"));
        if (account == null) return error("invalid_token");
        account.put("push_token", request.optString("token")).put("adid", request.optString("adid"));
        return new JSONObject().put("is_registered", true);
    }

    private JSONObject linkStatus(JSONObject request) throws JSONException {
        JSONObject account = tokens.get(request.optString("access_token"));
        if (account == null) return error("invalid_token");
        JSONArray coins = account.optJSONArray("list_coin_favorite");
        return new JSONObject().put("user_config", new JSONObject().put("list_coin_favorite", coins == null ? new JSONArray() : coins));
    }

    private JSONObject serviceStatus() throws JSONException {
        return new JSONObject()
                .put("service_operation", data.getJSONObject("service"))
                .put("service_page_contents", data.getJSONObject("page_contents"))
                .put("product_promotion", new JSONObject().put("list_group_info", data.getJSONArray("groups")));
    }

    private JSONObject promotionView(JSONObject request) throws JSONException {
        String viewGroup = request.optString("view_group");
        int page = Math.max(1, request.optInt("page_number", 1));
        List<JSONObject> listed = new ArrayList<>();
        JSONArray region = new JSONArray();
        if ("favorite".equals(viewGroup)) {
            JSONObject account = tokens.get(request.optString("access_token"));
            if (account == null) return error("invalid_token");
            JSONArray keys = favorites(account);
            for (int i = 0; i < keys.length(); i++) {
                JSONObject promotion = findPromotion(keys.getString(i));
                if (promotion != null) listed.add(promotion);
            }
        } else {
            JSONArray promotions = data.getJSONArray("promotions");
            for (int i = 0; i < promotions.length(); i++) {
                JSONObject promotion = promotions.getJSONObject(i);
                if (!viewGroup.equals(promotion.optString("view_group"))) continue;
                if (promotion.optBoolean("region")) {
                    if (page == 1) region.put(promotion);
                } else {
                    listed.add(promotion);
                }
            }
        }
        JSONArray pageItems = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(listed.size(), page * PAGE_SIZE); i++) {
            pageItems.put(listed.get(i));
        }
        return new JSONObject().put("list_promotion", pageItems).put("list_commercial_upper", region);
    }

    private JSONObject promotionCount(JSONObject request) throws JSONException {
        JSONObject promotion = findPromotion(request.optString("promotion_key"));
        if (promotion == null) return error("unknown_promotion");
        if (request.optInt("is_view") > 0) promotion.put("view_count", promotion.optInt("view_count") + 1);
        if (request.optInt("is_click") > 0) promotion.put("click_count", promotion.optInt("click_count") + 1);
        return new JSONObject().put("view_count", promotion.optInt("view_count")).put("click_count", promotion.optInt("click_count"));
    }

    private JSONObject promotionFavorite(JSONObject request) throws JSONException {
        JSONObject account = tokens.get(request.optString("access_token"));
        if (account == null) return error("invalid_token");
        String key = request.optString("promotion_key");
        if (findPromotion(key) == null) return error("unknown_promotion");
        JSONArray keys = favorites(account);
        int at = -1;
        for (int i = 0; i < keys.length(); i++) {
            if (keys.getString(i).equals(key)) at = i;
        }
        JSONObject answer = new JSONObject();
        if (request.optInt("want_add") > 0 && at < 0) {
            keys.put(key);
            answer.put("is_added", 1);
        } else if (request.optInt("want_remove") > 0 && at >= 0) {
            keys.remove(at);
            answer.put("is_removed", 1);
        }
        return answer;
    }

    private JSONObject userInfo(JSONObject account, String token) throws JSONException {
        return new JSONObject().put("user_info", new JSONObject()
                .put("user_id", account.getLong("user_id"))
                .put("access_token", token)
                .put("timestamp_token_refresh", System.currentTimeMillis() / 1000 + TOKEN_SECONDS)
                .put("is_email_confirm", account.optInt("is_email_confirm"))
                .put("email_address", account.optString("email"))
                .put("personal_name", account.optString("personal_name"))
                .put("phone_number", account.optString("phone_number")));
    }

    private JSONArray favorites(JSONObject account) throws JSONException {
        JSONObject favorites = data.getJSONObject("favorites");
        String userId = account.optString("user_id");
        if (!favorites.has(userId)) favorites.put(userId, new JSONArray());
        return favorites.getJSONArray(userId);
    }

    private JSONArray accounts() throws JSONException {
        return data.getJSONArray("accounts");
    }

    private JSONObject findAccount(String email) throws JSONException {
        for (int i = 0; i < accounts().length(); i++) {
            if (accounts().getJSONObject(i).optString("email").equalsIgnoreCase(email)) return accounts().getJSONObject(i);
        }
        return null;
    }

    private JSONObject findPromotion(String key) throws JSONException {
        JSONArray promotions = data.getJSONArray("promotions");
        for (int i = 0; i < promotions.length(); i++) {
            if (promotions.getJSONObject(i).optString("promotion_key").equals(key)) return promotions.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("error", code);
    }
}

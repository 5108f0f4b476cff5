package app.policy;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.Charsets;

import org.json.JSONObject;

/** Talks to the family server with the stored session. */
public final class RemoteSync {

    /** One background thread for every server call, so calls never overlap. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private RemoteSync() {
    }

    /**
     * Calls endpoint + path with the session's token as bearer: a POST of body as JSON, or a GET
     * when body is null. A status outside 2xx throws ApiException with the answer's message.
     */
    public static JSONObject request(JSONObject session, String path, JSONObject body) throws ApiException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(session.getString("endpoint") + path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(Charsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), Charsets.UTF_8);
            connection.disconnect();
            JSONObject answer = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status < 200 || status > 299) {
                throw new ApiException(status, answer.optString("message", "HTTP " + status));
            }
            return answer;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * A child reports its used time and launchable apps and applies the policy it gets back; any
     * other role reads the state. The answer's message is kept for getStatus.
     */
    public static JSONObject sync(Context context) {
        try {
            JSONObject session = new PolicyStore(context, 1).getSession();
            if (session == null) {
                throw new IllegalStateException("세션이 없어요.");
            }
            JSONObject answer;
            SharedPreferences device = context.getSharedPreferences("moa_device", Context.MODE_PRIVATE);
            if (Objects.equals(session.optString("role"), "child")) {
                JSONObject report = new JSONObject()
                        .put("usedTotal", device.getLong("usedMillis", 0L) / 1000)
                        .put("apps", new PolicyStore(context, 2).getSelectableApps());
                answer = request(session, "/sync", report);
                new PolicyStore(context, 0).applyPolicy(answer.getJSONObject("policy"));
            } else {
                answer = request(session, "/state", null);
            }
            device.edit().putString("message", answer.optString("message")).commit();
            return answer;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

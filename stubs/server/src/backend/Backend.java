/*
 * The stand-in server's state and endpoints (see StubServer). Every endpoint takes the request's
 * form and returns the JSON answer; a failure sets "error" to true with a "message".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Backend {

    /** Every request the server got, newest last: the endpoint's tag and its form. */
    public final java.util.List<Map.Entry<String, Map<String, String>>> requests =
            java.util.Collections.synchronizedList(new java.util.ArrayList<Map.Entry<String, Map<String, String>>>());

    private final JSONObject state;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    public Backend(JSONObject seed) {
        this.state = seed;
    }

    static JSONObject readSeed() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/seed.json")) {
            return new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public synchronized JSONObject state() {
        return state;
    }

    synchronized byte[] image(String path) {
        return images.get(path);
    }

    synchronized JSONObject answer(String tag, Map<String, String> form) throws JSONException {
        requests.add(new java.util.AbstractMap.SimpleEntry<>(tag, form));
        switch (tag) {
            case "login":
                return login(form);
            default:
                return fail("Unknown request: " + tag);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("error", true).put("message", message);
    }

    /** The user that the request's token belongs to, or null. */
    JSONObject user(Map<String, String> form) {
        return sessions.get(form.get("token"));
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(String.valueOf(form.get("email")))) {
                if (!user.getString("password").equals(form.get("password"))) {
                    break;
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                return ok().put("token", token);
            }
        }
        return fail("Wrong email or password");
    }
}

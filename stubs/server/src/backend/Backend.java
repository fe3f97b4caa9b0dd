/*
 * The stand-in server's state and endpoints (see StubServer). Every endpoint takes the request's
 * form and returns the JSON answer; a failure sets "error" to true with a "message". The state is
 * data/seed.json, changed in memory by the requests.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {

    /** Rows per page of children and of partner products. */
    static final int PAGE_SIZE = 2;

    /** Form keys that no list keeps as sent: the request's own, and the uids the endpoints set. */
    private static final List<String> REQUEST_KEYS = Arrays.asList(
            "token", "language", "app_view_uid", "change_component_view_uid", "change_parent_view_uid",
            "view_uid", "component_view_uid", "parent_view_uid");

    /** The list type of each create endpoint: a FormType ordinal plus one. */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[] types = {"product", "service", "blog", "place", "ppob"};
        for (int i = 0; i < types.length; i++) {
            TYPES.put(types[i], String.valueOf(i + 1));
        }
    }

    /** Every request the server got, oldest first: the endpoint's tag and its form. */
    public final List<Map.Entry<String, Map<String, String>>> requests =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, String>>>());

    private final JSONObject state;
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 1;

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

    /** The state: "users", "components", "lists" and "provinces", as seed.json has them. */
    public synchronized JSONObject state() {
        return state;
    }

    /** The list with the uid, or null. */
    public synchronized JSONObject list(String viewUid) throws JSONException {
        return find(state.getJSONArray("lists"), "view_uid", viewUid);
    }

    synchronized byte[] image(String path) throws IOException {
        if (images.containsKey(path)) {
            return images.get(path);
        }
        try (InputStream in = Backend.class.getResourceAsStream("/images/" + path)) {
            return in == null ? null : StubServer.readAll(in);
        }
    }

    synchronized JSONObject answer(String tag, Map<String, String> form) throws JSONException {
        requests.add(new AbstractMap.SimpleEntry<>(tag, form));
        if (tag.equals("login")) {
            return login(form);
        }
        JSONObject user = find(state.getJSONArray("users"), "token", form.get("token"));
        if (user == null) {
            return fail("Please sign in");
        }
        String owner = user.getString("email");
        if (tag.startsWith("create_my_list_")) {
            return createList(owner, tag.substring("create_my_list_".length()), form);
        }
        if (tag.startsWith("update_my_list_")) {
            return updateList(owner, form);
        }
        switch (tag) {
            case "view_my_list":
                JSONObject list = ownList(owner, form.get("view_uid"));
                return list == null ? fail("List not found") : ok().put("list", describe(list, true));
            case "view_my_list_info":
                JSONObject component = ownComponent(owner, form.get("component_view_uid"));
                return component == null ? fail("Component not found")
                        : ok().put("list", new JSONObject().put("use_quantity", component.optInt("use_quantity")));
            case "view_my_list_children":
                return children(owner, form);
            case "delete_list":
                return deleteList(owner, form);
            case "save_my_list_image":
                return saveImage(owner, form);
            case "my_list_image_delete":
                return deleteImage(owner, form);
            case "load_list_component":
            case "view_partner_component_product":
                return ok().put("component", components(owner));
            case "load_list_submenu":
                return submenus(owner, form);
            case "my_list_product_variant_update":
                return updateVariant(owner, form);
            case "my_list_product_variant_delete":
                return deleteVariant(owner, form);
            case "view_partner_product":
                return partnerProducts(owner, form);
            case "view_account_sales":
                return ok().put("order", user.getJSONArray("orders")).put("balance", user.getJSONObject("balance"));
            case "balance_withdraw":
                return withdraw(user, form);
            case "refresh_token":
                user.put("firebase_token", form.get("firebase_token"));
                return ok();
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

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key, null))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private String newUid(String prefix) {
        return prefix + "-new-" + nextId++;
    }

    private JSONObject ownList(String owner, String viewUid) throws JSONException {
        JSONObject list = list(viewUid);
        return list != null && owner.equals(list.optString("owner")) ? list : null;
    }

    private JSONObject ownComponent(String owner, String viewUid) throws JSONException {
        JSONObject component = find(state.getJSONArray("components"), "view_uid", viewUid);
        return component != null && owner.equals(component.optString("owner")) ? component : null;
    }

    private JSONArray components(String owner) throws JSONException {
        JSONArray all = state.getJSONArray("components");
        JSONArray own = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (owner.equals(all.getJSONObject(i).optString("owner"))) {
                own.put(all.getJSONObject(i));
            }
        }
        return own;
    }

    /** The lists that pass the filter, in the order they were made. */
    private List<JSONObject> lists(String owner, String parentViewUid, String componentViewUid) throws JSONException {
        JSONArray all = state.getJSONArray("lists");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject list = all.getJSONObject(i);
            if (owner.equals(list.optString("owner"))
                    && (parentViewUid == null || parentViewUid.equals(list.optString("parent_view_uid")))
                    && (componentViewUid == null || componentViewUid.equals(list.optString("component_view_uid")))) {
                found.add(list);
            }
        }
        return found;
    }

    /**
     * The list as the app reads it. The whole one also names its component, parent and place, and
     * holds the first page of its children.
     */
    private JSONObject describe(JSONObject list, boolean whole) throws JSONException {
        JSONObject copy = new JSONObject(list.toString());
        copy.remove("owner");
        if (!whole) {
            return copy;
        }
        String owner = list.getString("owner");
        JSONObject component = ownComponent(owner, list.optString("component_view_uid"));
        if (component != null) {
            copy.put("component_name", component.getString("name"));
            copy.put("stock_type", component.optInt("use_quantity"));
        }
        JSONObject parent = list(list.optString("parent_view_uid", null));
        if (parent != null) {
            copy.put("parent_title", parent.optString("title"));
        }
        JSONArray provinces = state.getJSONArray("provinces");
        JSONObject province = provinces.optJSONObject(list.optInt("province", -1));
        if (province != null) {
            copy.put("province_name", province.getString("name"));
            JSONObject city = province.getJSONArray("cities").optJSONObject(list.optInt("city", -1));
            if (city != null) {
                copy.put("city_name", city.getString("name"));
                copy.put("district_name", city.getJSONArray("districts").optString(list.optInt("district", -1), null));
            }
        }
        List<JSONObject> children = lists(owner, list.getString("view_uid"), null);
        copy.put("list_children", page(children, 0));
        copy.put("currentPage", Math.min(1, pages(children)));
        copy.put("numPage", pages(children));
        return copy;
    }

    private JSONArray page(List<JSONObject> rows, int page) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = page * PAGE_SIZE; i < Math.min(rows.size(), (page + 1) * PAGE_SIZE); i++) {
            items.put(describe(rows.get(i), false));
        }
        return items;
    }

    private static int pages(List<JSONObject> rows) {
        return (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /** Keeps the form's fields on the list, as sent. */
    private static void store(JSONObject list, Map<String, String> form) throws JSONException {
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!REQUEST_KEYS.contains(field.getKey())) {
                list.put(field.getKey(), field.getValue());
            }
        }
    }

    private JSONObject createList(String owner, String type, Map<String, String> form) throws JSONException {
        JSONObject component = ownComponent(owner, form.get("component_view_uid"));
        if (component == null) {
            return fail("Component not found");
        }
        if (form.get("title") == null || form.get("title").trim().isEmpty()) {
            return fail("The title is required");
        }
        String parentViewUid = form.get("parent_view_uid");
        if (parentViewUid != null && ownList(owner, parentViewUid) == null) {
            return fail("List not found");
        }
        JSONObject list = new JSONObject()
                .put("view_uid", newUid("lst"))
                .put("owner", owner)
                .put("component_view_uid", component.getString("view_uid"))
                .put("component_type", TYPES.get(type))
                .put("images", new JSONArray(Collections.nCopies(5, "")))
                .put("list_product_variant", new JSONArray());
        if (parentViewUid != null) {
            list.put("parent_view_uid", parentViewUid);
        }
        store(list, form);
        state.getJSONArray("lists").put(list);
        return ok().put("list", new JSONObject().put("view_uid", list.getString("view_uid")).put("title", list.getString("title")));
    }

    private JSONObject updateList(String owner, Map<String, String> form) throws JSONException {
        JSONObject list = ownList(owner, form.get("view_uid"));
        if (list == null) {
            return fail("List not found");
        }
        if (form.containsKey("title") && form.get("title").trim().isEmpty()) {
            return fail("The title is required");
        }
        if ("1".equals(form.get("change_component_view_uid"))) {
            if (ownComponent(owner, form.get("component_view_uid")) == null) {
                return fail("Component not found");
            }
            list.put("component_view_uid", form.get("component_view_uid"));
        }
        if ("1".equals(form.get("change_parent_view_uid"))) {
            String parentViewUid = form.get("parent_view_uid");
            if (parentViewUid != null && (parentViewUid.equals(list.getString("view_uid")) || ownList(owner, parentViewUid) == null)) {
                return fail("List not found");
            }
            list.remove("parent_view_uid");
            if (parentViewUid != null) {
                list.put("parent_view_uid", parentViewUid);
            }
        }
        store(list, form);
        return ok().put("list", new JSONObject().put("view_uid", list.getString("view_uid")).put("title", list.optString("title")));
    }

    private JSONObject deleteList(String owner, Map<String, String> form) throws JSONException {
        JSONArray all = state.getJSONArray("lists");
        for (int i = 0; i < all.length(); i++) {
            JSONObject list = all.getJSONObject(i);
            if (owner.equals(list.optString("owner")) && list.getString("view_uid").equals(form.get("view_uid"))) {
                all.remove(i);
                return ok();
            }
        }
        return fail("List not found");
    }

    private JSONObject children(String owner, Map<String, String> form) throws JSONException {
        JSONObject list = ownList(owner, form.get("view_uid"));
        if (list == null) {
            return fail("List not found");
        }
        int page = Math.max(0, parse(form.get("currentPage")));
        List<JSONObject> children = lists(owner, list.getString("view_uid"), null);
        return ok().put("list_children", page(children, page))
                .put("currentPage", page + 1).put("numPage", pages(children));
    }

    private JSONObject saveImage(String owner, Map<String, String> form) throws JSONException {
        JSONObject list = ownList(owner, form.get("view_uid"));
        int position = parse(form.get("position"));
        if (list == null) {
            return fail("List not found");
        }
        if (position < 0 || position > 4) {
            return fail("No such image slot");
        }
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(String.valueOf(form.get("image")));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length == 0) {
            return fail("Image is empty");
        }
        String path = list.getString("view_uid") + "_" + position + "_" + nextId++ + "." + form.get("image_type");
        images.put(path, image);
        list.getJSONArray("images").put(position, path);
        return ok();
    }

    private JSONObject deleteImage(String owner, Map<String, String> form) throws JSONException {
        JSONObject list = ownList(owner, form.get("view_uid"));
        int position = parse(form.get("position"));
        if (list == null) {
            return fail("List not found");
        }
        if (position == 0) {
            return fail("The main image cannot be deleted");
        }
        if (position < 0 || position > 4) {
            return fail("No such image slot");
        }
        list.getJSONArray("images").put(position, "");
        return ok();
    }

    private JSONObject submenus(String owner, Map<String, String> form) throws JSONException {
        if (ownComponent(owner, form.get("component_view_uid")) == null) {
            return fail("Component not found");
        }
        JSONArray items = new JSONArray();
        for (JSONObject list : lists(owner, null, form.get("component_view_uid"))) {
            if (!list.getString("view_uid").equals(form.get("view_uid"))) {
                items.put(new JSONObject().put("view_uid", list.getString("view_uid")).put("title", list.optString("title")));
            }
        }
        return ok().put("items", items);
    }

    private JSONObject updateVariant(String owner, Map<String, String> form) throws JSONException {
        JSONObject list = ownList(owner, form.get("list_view_uid"));
        if (list == null) {
            return fail("List not found");
        }
        if (form.get("name") == null || form.get("name").trim().isEmpty()) {
            return fail("The name is required");
        }
        JSONArray variants = list.getJSONArray("list_product_variant");
        String viewUid = form.get("view_uid");
        JSONObject variant = find(variants, "view_uid", viewUid);
        if (variant == null) {
            if (viewUid != null && !viewUid.isEmpty()) {
                return fail("Variant not found");
            }
            variant = new JSONObject().put("view_uid", newUid("var"));
            variants.put(variant);
        }
        variant.put("name", form.get("name")).put("price", parse(form.get("price"))).put("quantity", parse(form.get("quantity")));
        return ok();
    }

    private JSONObject deleteVariant(String owner, Map<String, String> form) throws JSONException {
        JSONObject list = ownList(owner, form.get("list_view_uid"));
        JSONArray variants = list == null ? new JSONArray() : list.getJSONArray("list_product_variant");
        for (int i = 0; i < variants.length(); i++) {
            if (variants.getJSONObject(i).getString("view_uid").equals(form.get("view_uid"))) {
                variants.remove(i);
                return ok();
            }
        }
        return fail("Variant not found");
    }

    private JSONObject partnerProducts(String owner, Map<String, String> form) throws JSONException {
        // Newest first, so a list just made shows on the first page.
        List<JSONObject> products = lists(owner, null, null);
        Collections.reverse(products);
        int page = Math.max(0, parse(form.get("currentPage")));
        return ok().put("product", new JSONObject().put("item", page(products, page))
                .put("currentPage", page + 1).put("numPage", pages(products)));
    }

    private JSONObject withdraw(JSONObject user, Map<String, String> form) throws JSONException {
        JSONObject balance = user.getJSONObject("balance");
        int value = parse(form.get("value"));
        if (value <= 0) {
            return fail("The amount must be more than 0");
        }
        if (value > balance.getInt("total_balance")) {
            return fail("The amount is more than the balance");
        }
        if (form.get("note") == null || form.get("note").trim().isEmpty()) {
            return fail("The note is required");
        }
        balance.put("total_balance", balance.getInt("total_balance") - value);
        String orderUid = "WD-" + nextId++;
        user.getJSONArray("orders").put(new JSONObject().put("order_unique_id", orderUid).put("title", "Withdrawal")
                .put("total", value).put("note", form.get("note")).put("status", "Pending"));
        return ok().put("order_unique_id", orderUid);
    }

    /** The whole number in the text, or -1. */
    private static int parse(String text) {
        try {
            return Integer.parseInt(String.valueOf(text).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject user = find(state.getJSONArray("users"), "email", String.valueOf(form.get("email")).toLowerCase());
        if (user == null || !user.getString("password").equals(form.get("password"))) {
            return fail("Wrong email or password");
        }
        return ok().put("token", user.getString("token"));
    }
}

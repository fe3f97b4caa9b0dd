/*
 * Turns a JSON array of component objects into Product instances, in array order. The type is kept
 * as the raw text the server sent.
 */
package com.valdaZa.goblockkingdomCAR.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A component: the section of the app that lists are created in.
 */
public class Product {

    public String viewUid;
    public String name;
    /** The type of the lists made in it: a FormType ordinal plus one, as text. */
    public String type;

    /**
     * Only "view_uid" is required, and a missing one makes getString throw, which loses the whole
     * array. A missing name or type becomes "", so a type of "" is possible here.
     */
    public static ArrayList<Product> fromJsonArray(JSONArray items) throws JSONException {
        ArrayList<Product> components = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Product component = new Product();
            component.viewUid = item.getString("view_uid");
            component.name = item.optString("name");
            component.type = item.optString("type");
            components.add(component);
        }
        return components;
    }
}

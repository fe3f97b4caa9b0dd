/*
 * Builds Order objects from a JSON array of order objects, one per element and in the same order.
 * It fills each order's id, title, total and status from the element's keys.
 */
package com.valdaZa.goblockkingdomCAR.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One sales order of the partner, or one withdrawal.
 */
public class Order {

    public String orderUniqueId;
    public String title;
    public long total;
    public String status;

    public static ArrayList<Order> listFromJson(JSONArray items) throws JSONException {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Order order = new Order();
            // getString throws JSONException when "order_unique_id" is missing, which aborts the
            // whole list. The opt calls fall back instead: "" for title and status, and 0 for
            // total.
            order.orderUniqueId = item.getString("order_unique_id");
            order.title = item.optString("title");
            order.total = item.optLong("total");
            order.status = item.optString("status");
            orders.add(order);
        }
        return orders;
    }
}

package com.valdaZa.goblockkingdomCAR.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads a product's "list_product_variant" array.
 */
public class VariantParser {

    /**
     * One ProductVariant per element, in array order.
     */
    public static ArrayList<ProductVariant> parse(JSONArray items) throws JSONException {
        ArrayList<ProductVariant> variants = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ProductVariant variant = new ProductVariant();
            // A missing "view_uid" throws and stops the parse. With optInt, a missing or
            // non-numeric price or quantity becomes 0, so 0 cannot be told apart from absent.
            variant.viewUid = item.getString("view_uid");
            variant.name = item.optString("name");
            variant.price = item.optInt("price");
            variant.quantity = item.optInt("quantity");
            variants.add(variant);
        }
        return variants;
    }
}

/*
 * Plain holder for one variant's id, name, price and quantity, filled by VariantParser.
 */
package com.valdaZa.goblockkingdomCAR.model;

/**
 * One variant of a product: its own name, price and quantity.
 */
public class ProductVariant {

    public String viewUid;
    public String name;
    public int price;
    public int quantity;
}

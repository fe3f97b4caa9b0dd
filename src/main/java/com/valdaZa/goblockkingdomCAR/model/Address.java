/*
 * Plain string fields with no checks, null until something sets them.
 */
package com.valdaZa.goblockkingdomCAR.model;

/**
 * A delivery address: who receives, how to reach them and where.
 */
public class Address {

    public String name;
    public String phone;
    public String address;
}

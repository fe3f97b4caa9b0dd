/*
 * A plain holder: a whole-number balance and the currency text it is in.
 */
package com.valdaZa.goblockkingdomCAR.model;

/**
 * The partner's balance.
 */
public class Account {

    public String currency;
    public long balance;
}

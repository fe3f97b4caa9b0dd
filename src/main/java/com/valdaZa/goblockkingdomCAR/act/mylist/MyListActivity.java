/*
 * Base activity exposing a list draft and an integer mode that each concrete subclass must supply.
 */
package com.valdaZa.goblockkingdomCAR.act.mylist;

import android.support.v7.app.AppCompatActivity;

import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

public abstract class MyListActivity extends AppCompatActivity {

    public abstract MyListDraft getList();

    public abstract int getMode();
}

/*
 * Unit tests for MyListDraft's JSON parsing. The constructor maps server ids to picker indexes and
 * day fields to working hours. fromJsonArray appends one draft per object to a list the caller
 * supplies.
 */
package com.valdaZa.goblockkingdomCAR.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyListDraftTest {

    @Test
    public void parserTurnsServerIdsIntoIndexesAndKeepsUnsetValuesUnset() throws Exception {
        JSONObject json = new JSONObject()
                .put("view_uid", "lst-1").put("title", "Shop").put("category_id", "4").put("sub_category_id", "42")
                .put("day_3", "1").put("day3_start_hour", "8").put("day3_start_minute", "30")
                .put("images", new JSONArray().put("a.png").put("").put(JSONObject.NULL))
                .put("list_children", new JSONArray().put(new JSONObject().put("view_uid", "child-1")));
        // Category id "4" becomes index 3 and sub category id "42" becomes index 1. day_3 fills
        // workingHours[2], so day numbers are one-based while the array is zero-based.
        MyListDraft draft = new MyListDraft(json, 2);

        assertEquals(3, draft.categoryIndex);
        assertEquals(1, draft.subCategoryIndex);
        assertTrue(draft.workingHours[2].enabled);
        assertEquals(30, draft.workingHours[2].startMinute);
        // An end hour missing from the JSON stays -1 rather than 0.
        assertEquals(-1, draft.workingHours[2].endHour);
        assertFalse(draft.workingHours[0].enabled);
        assertEquals("a.png", draft.imageUrls[0]);
        // Both an empty string and JSON null leave the image slot null.
        assertNull(draft.imageUrls[1]);
        assertNull(draft.imageUrls[2]);
        assertEquals("child-1", draft.children.get(0).viewUid);
        assertNull(draft.parentViewUid);
        assertEquals(-1, draft.provinceIndex);

        // A category id with no match gives -1 for the category and for the sub category under it.
        MyListDraft unknown = new MyListDraft(new JSONObject().put("view_uid", "x").put("category_id", "99"), 2);
        assertEquals(-1, unknown.categoryIndex);
        assertEquals(-1, unknown.subCategoryIndex);
    }

    @Test
    public void rowsAreAppendedToTheListGiven() throws Exception {
        ArrayList<MyListDraft> rows = new ArrayList<>();
        rows.add(new MyListDraft());
        JSONArray page = new JSONArray().put(new JSONObject().put("view_uid", "a")).put(new JSONObject().put("view_uid", "b"));

        // Returns the same list it was given, now holding the existing row followed by the two
        // parsed ones, so "b" lands at index 2.
        assertSame(rows, MyListDraft.fromJsonArray(page, rows));
        assertEquals(3, rows.size());
        assertEquals("b", rows.get(2).viewUid);
    }
}

package com.valdaZa.goblockkingdomCAR.hlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    private final PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());

    @Test
    public void loginIsSavedAndCleared() {
        prefs.saveLogin("abc");
        assertTrue(prefs.isLoggedIn());
        assertEquals("abc", prefs.getUserToken());

        prefs.clearLogin();
        assertFalse(prefs.isLoggedIn());
        assertEquals("-", prefs.getUserToken());
    }

    @Test
    public void categoryAndLocationRoundTripThroughTheDraft() {
        MyListDraft empty = new MyListDraft();
        prefs.loadCategory(empty);
        prefs.loadLocation(empty);
        assertEquals(-1, empty.categoryIndex);
        assertEquals(-1, empty.provinceIndex);
        assertEquals("", empty.provinceName);

        MyListDraft saved = new MyListDraft();
        saved.categoryIndex = 2;
        saved.subCategoryIndex = 1;
        saved.provinceIndex = 3;
        saved.cityIndex = 4;
        saved.districtIndex = 5;
        saved.provinceName = "P";
        saved.cityName = "C";
        saved.districtName = "D";
        prefs.saveCategory(saved);
        prefs.saveLocation(saved);

        MyListDraft loaded = new MyListDraft();
        prefs.loadCategory(loaded);
        prefs.loadLocation(loaded);
        assertEquals(2, loaded.categoryIndex);
        assertEquals(1, loaded.subCategoryIndex);
        assertEquals(3, loaded.provinceIndex);
        assertEquals(4, loaded.cityIndex);
        assertEquals(5, loaded.districtIndex);
        assertEquals("P", loaded.provinceName);
        assertEquals("C", loaded.cityName);
        assertEquals("D", loaded.districtName);
    }
}

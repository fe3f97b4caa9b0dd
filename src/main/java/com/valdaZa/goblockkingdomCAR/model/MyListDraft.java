package com.valdaZa.goblockkingdomCAR.model;

/**
 * The shared form state of one list. Every index is -1 until something is chosen.
 */
public class MyListDraft {

    public int categoryIndex = -1;
    public int subCategoryIndex = -1;
    public int provinceIndex = -1;
    public int cityIndex = -1;
    public int districtIndex = -1;
    public String provinceName;
    public String cityName;
    public String districtName;
}

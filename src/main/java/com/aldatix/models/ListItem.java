package com.aldatix.models;

public class ListItem {
    public int index;
    public int type;
    public Category category;
    public String subCategoryName;
    public Item item;
}

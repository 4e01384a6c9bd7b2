package com.aldatix.models;

import android.view.View;

public class Page {
    public String titleKey;
    public View pageToDisplay;

    public Page(View pageToDisplay, String titleKey) {
        this.titleKey = titleKey;
        this.pageToDisplay = pageToDisplay;
    }
}

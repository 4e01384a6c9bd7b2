package com.aldatix.models;

public class ListData
{
    public String name;

    public String code;

    public ListData(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public ListData() {

    }
}

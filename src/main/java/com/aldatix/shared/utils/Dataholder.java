package com.aldatix.shared.utils;

public class Dataholder {

    private static Dataholder instance;

    private Dataholder() {
    }

    public static synchronized Dataholder getInstance() {
        if (instance == null)
            instance = new Dataholder();
        return instance;
    }
}

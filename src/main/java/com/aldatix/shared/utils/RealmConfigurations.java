package com.aldatix.shared.utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmConfigurations {

    // Migration upgrades every schema below this version
    private static final long SCHEMA_VERSION = 15;

    // one Realm file per signed-in user, made the default one
    public static void configRealm(String userId) {
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .name(userId + ".realm")
                .schemaVersion(SCHEMA_VERSION)
                .migration(new Migration())
                .build();
        Realm.setDefaultConfiguration(configuration);
    }
}

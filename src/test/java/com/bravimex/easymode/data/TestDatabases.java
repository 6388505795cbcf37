package com.bravimex.easymode.data;

import java.lang.reflect.Field;

/** Closes the shared database and forgets it, so that each test opens a fresh file. */
public final class TestDatabases {
    private TestDatabases() {
    }

    public static void reset() throws Exception {
        Field field = DataBase.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        DataBase db = (DataBase) field.get(null);
        if (db != null) {
            db.close();
        }
        field.set(null, null);
    }
}

// Stand-in for Sugar ORM's application class: opens the SQLite database named in the manifest's meta-data.
package com.orm;

import android.app.Application;

public class SugarApp extends Application {

    private static SugarDb database;

    @Override
    public void onCreate() {
        super.onCreate();
        database = new SugarDb(this);
    }

    @Override
    public void onTerminate() {
        if (database != null) {
            database.close();
        }
        super.onTerminate();
    }

    static SugarDb getDatabase() {
        return database;
    }
}

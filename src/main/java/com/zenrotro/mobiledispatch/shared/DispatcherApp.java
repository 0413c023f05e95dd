package com.zenrotro.mobiledispatch.shared;

import android.app.Application;
import android.content.Context;

import java.io.File;

/**
 * The application: gives the data classes a context and sets where the catalog database and the
 * CSO documents are kept.
 */
public class DispatcherApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The file CatalogDBHelper opens
        Statics.catalogDatabase = getDatabasePath("localCatalog.dat");
        // Shared with the signature app, which leaves the signed document beside the original
        File csoFolder = new File(getExternalFilesDir(null), "CSO");
        csoFolder.mkdirs();
        Statics.CSOFolder = csoFolder.getPath();
    }

    public static Context getContext() {
        return context;
    }
}

package com.telvonor.story.saver.status.downloader;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity, so MainActivity can call Fresco safely.
        Fresco.initialize(this);
        // Android's FirebaseInitProvider makes the default app; a host without it gets it here.
        if (FirebaseApp.getApps(this).isEmpty())
            FirebaseApp.initializeApp(this);
    }

}

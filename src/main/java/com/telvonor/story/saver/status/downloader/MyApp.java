package com.telvonor.story.saver.status.downloader;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity, so MainActivity can call Fresco safely.
        Fresco.initialize(this);
    }

}

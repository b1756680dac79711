/*
 * Robolectric tests that feed offer messages to the app's FirebaseMessagingService and check the
 * notification posted under id 9010, its two actions, and what happens when they fire. Setup
 * grants storage, opens MainActivity, writes a small red PNG to external storage whose file URL
 * goes into every message, and builds one service that each test reuses. The receive helpers send
 * a full message and poll until the notification appears. Tests then send an action's
 * PendingIntent, idle the main looper, and check the started activity and whether the offer can
 * appear again.
 */
package com.telvonor.story.saver.status.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.google.firebase.messaging.RemoteMessage;
import com.telvonor.story.saver.status.downloader.Utils.FireBaseMessaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PushOfferTest {

    /**
     * Sent as playstoreurl; tests append suffixes such as ".alpha" to make offers with distinct
     * URLs.
     */
    private static final String OFFER = "https://play.google.com/store/apps/details?id=example.offer";
    private Application app;
    private ShadowNotificationManager notifications;
    private String imageUrl;
    private FirebaseMessagingService service;

    @Before
    public void homeScreenOpenedOnce() throws Exception {
        Screens.grantStorage();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Robolectric.setupActivity(MainActivity.class);
        File image = new File(Environment.getExternalStorageDirectory(), "offer.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Four red pixels in a 2 by 2 bitmap; PNG is lossless, so the quality of 100 has no
            // effect.
            Bitmap.createBitmap(new int[]{Color.RED, Color.RED, Color.RED, Color.RED}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file URL lets the picture load from local storage, which the EXTRA_PICTURE check
        // depends on.
        imageUrl = "file://" + image.getAbsolutePath();
        // One service takes every message, as it does while the app's process lives.
        service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
    }

    private Notification receive() throws Exception {
        return receive(OFFER);
    }

    /**
     * Polls up to 40 times, sleeping 50 ms and idling the main looper each round, so about two
     * seconds; it returns as soon as notification 9010 exists and gives null if it never does,
     * which tests use to show an offer was suppressed.
     */
    private Notification receive(String offer) throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("offers@gcm.googleapis.com")
                .addData("imageurl", imageUrl).addData("playstoreurl", offer)
                .addData("title", "New app").addData("description", "Try it").build());
        for (int i = 0; i < 40 && notifications.getNotification(9010) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return notifications.getNotification(9010);
    }

    @Test
    public void offerIsShownAndGetItOpensTheStore() throws Exception {
        Notification offer = receive();
        assertNotNull(offer);
        assertEquals("New app", offer.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(offer.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Get It", offer.actions[0].title.toString());
        assertEquals("Never", offer.actions[1].title.toString());

        // Firing "Get It" must start an activity whose data is the offer URL and also cancel
        // notification 9010.
        offer.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(OFFER, store.getDataString());
        assertNull(notifications.getNotification(9010));
    }

    @Test
    public void aMessageWithoutAStoreUrlIsSkippedAndTheNextOfferShown() throws Exception {
        // A message with no playstoreurl posts nothing, and the full message after it is still
        // shown, so a skipped message does not block later offers.
        service.onMessageReceived(new RemoteMessage.Builder("offers@gcm.googleapis.com")
                .addData("imageurl", imageUrl).addData("title", "No store").build());
        ShadowLooper.idleMainLooper();
        assertNull(notifications.getNotification(9010));
        assertEquals("New app", receive().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aRecordedOfferIsNotShownOrSentAgain() throws Exception {
        // Starts MainActivity as a tapped message would, with the store URL as an extra; the first
        // start opens the store with it.
        Intent fromMessage = new Intent(app, MainActivity.class).putExtra("playstoreurl", OFFER);
        Robolectric.buildActivity(MainActivity.class, fromMessage).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(OFFER, shadowOf(app).getNextStartedActivity().getDataString());

        // Counting broadcasts first shows the second start with the same URL sends none, and
        // receive then returns null because the URL is recorded.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildActivity(MainActivity.class, fromMessage).setup();
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        assertNull(receive());
    }

    @Test
    public void aLaterOfferOpensAndRecordsItsOwnUrl() throws Exception {
        // "Never" on alpha dismisses it, yet beta is still shown; after "Get It" on beta, beta's
        // own URL is recorded and not shown again.
        receive(OFFER + ".alpha").actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(notifications.getNotification(9010));

        Notification beta = receive(OFFER + ".beta");
        beta.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(OFFER + ".beta", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(receive(OFFER + ".beta"));
    }
}

/*
 * Robolectric tests of MainActivity's navigation drawer, with write-storage granted before each
 * one. Most checks select a NavigationView entry directly and read the next intent the activity
 * started. Home starts nothing, My Files and Help open their activities, Share wraps a send intent
 * in a chooser, Feedback uses the mailData string, and the privacy entry opens a view intent. A
 * second test turns on activity resolution so the feedback entry finds no mail app and must toast.
 * The last test opens the drawer from the home button, steps its slide frame by frame, and checks
 * that back closes the drawer instead of finishing the activity.
 */
package com.telvonor.story.saver.status.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent select(MainActivity activity, int id) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // Runs the menu's selection listener as a tap would.
        menu.performIdentifierAction(id, 0);
        // Takes the intent off the shadow's queue, so each call sees only what this entry started,
        // or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Home starts no activity, so the queue yields null.
        assertNull(select(activity, R.id.nav_home));
        assertEquals(MyFilesActivity.class.getName(), select(activity, R.id.nav_my_files).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), select(activity, R.id.nav_help).getComponent().getClassName());

        Intent chooser = select(activity, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual share intent sits inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.shareAppText), share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(activity.getString(R.string.mailData), select(activity, R.id.nav_feedback).getDataString());
        Intent policy = select(activity, R.id.nav_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().contains("privacy-policy"));
    }

    @Test
    public void feedbackWithoutMailAppToasts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With checking on, startActivity fails for intents that no installed activity resolves,
        // so the feedback path has to handle the missing mail app and show its toast.
        shadowOf(activity.getApplication()).checkActivities(true);

        select(activity, R.id.nav_feedback);
        assertEquals("No email client is available", ShadowToast.getTextOfLatestToast());
    }

    /** Runs the drawer's slide, which a device advances from each drawn frame. */
    private void settle(DrawerLayout drawer) {
        // Sixty 16 ms frames give about one second of simulated time, and computeScroll moves the
        // drawer one step per frame; without it the drawer would stay mid-slide.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void homeTogglesTheDrawerAndBackClosesItFirst() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // While the drawer is open, back only closes it, so isFinishing must remain false.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }
}

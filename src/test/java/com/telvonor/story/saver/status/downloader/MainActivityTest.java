/*
 * Robolectric tests for the home screen and its storage permission requests. The first test checks
 * the toolbar title and both cards' gradient backgrounds. It also checks that the Instagram label
 * switches from login_with_instagram to for_instagram once a "cookies" preference is committed,
 * with no lifecycle step in between, and that a "notifications" table exists in "myDB". The second
 * test denies storage through the same result path the system uses. Whether a new request follows
 * then depends on shouldShowRequestPermissionRationale for READ_EXTERNAL_STORAGE.
 */
package com.telvonor.story.saver.status.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsBothCardsAndFollowsTheLoginState() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Story Saver", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(activity.findViewById(R.id.waLayout).getBackground() instanceof GradientDrawable);
        assertTrue(activity.findViewById(R.id.insta).getBackground() instanceof GradientDrawable);
        TextView label = activity.findViewById(R.id.instaTextView);
        assertEquals(activity.getString(R.string.login_with_instagram), label.getText().toString());

        activity.getSharedPreferences(activity.getString(R.string.sharedPrefName), Context.MODE_PRIVATE)
                .edit().putString("cookies", "sessionid=1").commit();
        // The label is read right after the commit without recreating the activity, so the change
        // must reach the visible screen on its own.
        assertEquals(activity.getString(R.string.for_instagram), label.getText().toString());

        // sqlite_master lists every table in the database, so a count of 1 means the table exists.
        SQLiteDatabase db = activity.openOrCreateDatabase("myDB", Context.MODE_PRIVATE, null);
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name='notifications'", null);
        assertEquals(1, tables.getCount());
        tables.close();
    }

    /** Delivered as the system does, through the activity's result dispatch. */
    private static ShadowActivity.PermissionsRequest deny(MainActivity activity) {
        // The request to deny is the latest one the shadow recorded.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The extras match the names the platform uses for a permission result, and every result
        // is PERMISSION_DENIED.
        Intent denial = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // "@android:requestPermissions:" is the framework's dispatch key for permission results,
        // so the activity receives the denial in onRequestPermissionsResult just as on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                Activity.RESULT_OK, denial);
        return asked;
    }

    @Test
    public void storagePermissionIsAskedAgainOnDenialUntilTheUserSaysNever() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(first.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // A plain denial: the system would still show the dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // With the rationale flag true, the denial must trigger a fresh request, seen as a
        // different PermissionsRequest object.
        deny(activity);
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);

        // "Don't ask again": the system denies at once, so asking again would never end.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        deny(activity);
        // The same object means no new request was made after the permanent denial.
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
    }
}

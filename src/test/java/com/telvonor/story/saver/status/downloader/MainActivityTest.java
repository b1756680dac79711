package com.telvonor.story.saver.status.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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
        assertEquals(activity.getString(R.string.for_instagram), label.getText().toString());

        SQLiteDatabase db = activity.openOrCreateDatabase("myDB", Context.MODE_PRIVATE, null);
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name='notifications'", null);
        assertEquals(1, tables.getCount());
        tables.close();
    }

    @Test
    public void storagePermissionIsAskedAgainOnDenial() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(first.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Delivered as the system does, through the activity's result dispatch.
        Intent denial = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", first.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", first.requestCode,
                Activity.RESULT_OK, denial);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }
}

/*
 * Robolectric tests of the WhatsApp status screens, with statuses placed in the WhatsApp and
 * GBWhatsApp .Statuses folders before each test. One test opens ForWhatsAppActivity from the home
 * screen and checks what the images and videos tabs list and what each tap sends to
 * FullScreenActivity; the other saves a status from the viewer and waits for the saved tab to pick
 * up the copy.
 */
package com.telvonor.story.saver.status.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvonor.story.saver.status.downloader.Utils.DataAdapter;
import com.telvonor.story.saver.status.downloader.Utils.FullScreenActivity;
import com.telvonor.story.saver.status.downloader.Utils.SavedFragment;
import com.telvonor.story.saver.status.downloader.WhatsAppFragments.ImageFragment;
import com.telvonor.story.saver.status.downloader.WhatsAppFragments.VideosFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppTest {

    private File status, gbStatus, video;

    @Before
    public void statuses() throws Exception {
        Screens.grantStorage();
        status = Screens.putFile("WhatsApp/Media/.Statuses", "status.jpg");
        gbStatus = Screens.putFile("GBWhatsApp/Media/.Statuses", "gb.jpg");
        video = Screens.putFile("WhatsApp/Media/.Statuses", "clip.mp4");
        // A .nomedia file sits with the statuses; the counts of 2 images and 1 video show it is
        // listed in neither tab.
        Screens.putFile("WhatsApp/Media/.Statuses", ".nomedia");
    }

    @Test
    public void imagesAndVideosTabsListTheStatusesAndOpenTheViewer() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.waLayout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        ForWhatsAppActivity activity = Robolectric.buildActivity(ForWhatsAppActivity.class, open).setup().get();

        RecyclerView images = Screens.grid(Screens.fragment(activity, ImageFragment.class), R.id.listItems);
        DataAdapter imageAdapter = (DataAdapter) images.getAdapter();
        // Both .jpg files, WhatsApp's before GBWhatsApp's, with the .mp4 left to the videos tab.
        assertEquals(2, imageAdapter.getItemCount());
        assertEquals(Uri.fromFile(status), imageAdapter.getFileName(0));
        assertEquals(Uri.fromFile(gbStatus), imageAdapter.getFileName(1));
        Screens.tap(images, 1, false);
        View cell = images.findViewHolderForAdapterPosition(0).itemView;
        // Cells are 1.4 times as high as wide, truncated to int: a 300 px wide cell would be 420
        // px high.
        assertEquals((int) (cell.getWidth() * 1.4f), cell.getHeight());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the tapped status's Uri under the current_media_path string and
        // isNotSaved true, where the saved list sends alreadySaved instead.
        assertEquals(Uri.fromFile(gbStatus), viewer.getParcelableExtra(activity.getString(R.string.current_media_path)));
        assertTrue(viewer.getBooleanExtra("isNotSaved", false));

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView videos = Screens.grid(Screens.fragment(activity, VideosFragment.class), R.id.listItems);
        assertEquals(1, videos.getAdapter().getItemCount());
        Screens.tap(videos, 0, false);
        // The video cell shows its videoIndicator and the viewer is opened with videoView true.
        assertEquals(View.VISIBLE, videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videoIndicator).getVisibility());
        viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(video), viewer.getParcelableExtra(activity.getString(R.string.current_media_path)));
        assertTrue(viewer.getBooleanExtra("videoView", false));
    }

    @Test
    public void savingAStatusCopiesItAndTheSavedTabReloads() throws Exception {
        // Started directly, not from MainActivity; the third tab is the saved list, empty because
        // no StorySaver/WhatsApp files exist yet.
        ForWhatsAppActivity activity = Robolectric.setupActivity(ForWhatsAppActivity.class);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        RecyclerView saved = Screens.grid(Screens.fragment(activity, SavedFragment.class), R.id.listItems);
        assertEquals(0, saved.getAdapter().getItemCount());

        // Builds the intent the images tab sends, so Save can be pressed without tapping a cell.
        Intent intent = new Intent(activity, FullScreenActivity.class)
                .putExtra(activity.getString(R.string.current_media_path), Uri.fromFile(status))
                .putExtra("isNotSaved", true);
        FullScreenActivity viewer = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        viewer.findViewById(R.id.save).performClick();

        File copy = new File(Environment.getExternalStorageDirectory(), "StorySaver/WhatsApp/status.jpg");
        // The copy finishes while the looper runs, so the test waits until the saved grid shows
        // one item before checking the file.
        Screens.waitFor(() -> saved.getAdapter().getItemCount() == 1);
        assertTrue(copy.exists());
        // Same name under StorySaver/WhatsApp and same length as the source.
        assertEquals(status.length(), copy.length());
        // With true as the default, this holds only if sharedPrefIsWhatsAppFilesUpdates has been
        // written as false by the time the list shows the copy.
        assertFalse(activity.getSharedPreferences(activity.getString(R.string.sharedPrefName), Context.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.sharedPrefIsWhatsAppFilesUpdates), true));

        // Tapping the saved copy opens a viewer whose Save button is gone.
        Screens.tap(saved, 0, false);
        Intent again = shadowOf(activity).getNextStartedActivity();
        FullScreenActivity savedViewer = Robolectric.buildActivity(FullScreenActivity.class, again).setup().get();
        assertEquals(View.GONE, savedViewer.findViewById(R.id.save).getVisibility());
    }
}

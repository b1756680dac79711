/*
 * Robolectric tests of the saved-files screens: MyFilesActivity reached from the drawer, its
 * WhatsApp and Instagram tabs listing files under StorySaver/WhatsApp and StorySaver/Instagram,
 * selection by long press, select-all and confirmed delete, and the empty message on the Instagram
 * saved tab. Each test writes its files with Screens.putFile before any activity opens, so the
 * lists find them when they first load.
 */
package com.telvonor.story.saver.status.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvonor.story.saver.status.downloader.Utils.DataAdapter;
import com.telvonor.story.saver.status.downloader.Utils.SavedFragment;
import com.telvonor.story.saver.status.downloader.instagramUtils.InstagramSavedFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {

    @Before
    public void grant() {
        Screens.grantStorage();
    }

    /**
     * Fires the drawer's My Files item on a fresh MainActivity and builds MyFilesActivity from the
     * intent it started, so the activity gets the same extras as in the app.
     */
    private MyFilesActivity openMyFiles() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.<com.google.android.material.navigation.NavigationView>findViewById(R.id.navigation_view)
                .getMenu().performIdentifierAction(R.id.nav_my_files, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MyFilesActivity.class, open).setup().get();
    }

    @Test
    public void myFilesShowsBothSavedListsInTheirTabs() throws Exception {
        Screens.putFile("StorySaver/WhatsApp", "a.jpg");
        Screens.putFile("StorySaver/Instagram", "b.mp4");
        Screens.putFile("StorySaver/Instagram", "c.png");
        MyFilesActivity activity = openMyFiles();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(activity.getString(R.string.whatsapp), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.instagram), tabs.getTabAt(1).getText().toString());
        // One WhatsApp file and two Instagram files; Screens.grid idles the main looper first so
        // each list has loaded.
        assertEquals(1, Screens.grid(Screens.fragment(activity, SavedFragment.class), R.id.listItems).getAdapter().getItemCount());
        tabs.getTabAt(1).select();
        assertEquals(2, Screens.grid(Screens.fragment(activity, InstagramSavedFragment.class), R.id.listItems).getAdapter().getItemCount());
    }

    @Test
    public void whatsAppSavedFilesAreSelectedAndDeleted() throws Exception {
        File first = Screens.putFile("StorySaver/WhatsApp", "a.jpg");
        File second = Screens.putFile("StorySaver/WhatsApp", "b.mp4");
        MyFilesActivity activity = openMyFiles();
        RecyclerView grid = Screens.grid(Screens.fragment(activity, SavedFragment.class), R.id.listItems);
        DataAdapter adapter = (DataAdapter) grid.getAdapter();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The select-all item stays hidden until something is selected.
        assertFalse(menu.findItem(R.id.selection_whatsapp).isVisible());

        // A long press starts selection; a plain tap on a selected item then removes it, and once
        // nothing is selected the menu item hides again.
        Screens.tap(grid, 0, true);
        assertEquals(1, adapter.getCountSelected());
        assertTrue(menu.findItem(R.id.selection_whatsapp).isVisible());
        Screens.tap(grid, 0, false);
        assertFalse(adapter.hasSelection());
        assertFalse(menu.findItem(R.id.selection_whatsapp).isVisible());
        // With no selection a plain tap opens the viewer, with alreadySaved set to true.
        Screens.tap(grid, 0, false);
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("alreadySaved", false));

        // Selecting item 1 and then select-all marks both files, so the delete dialog counts 2
        // items.
        Screens.tap(grid, 1, true);
        shadowOf(activity).clickMenuItem(R.id.selection_whatsapp);
        assertTrue(adapter.isAllItemsSelected());
        shadowOf(activity).clickMenuItem(R.id.delete_whatsapp);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("2 Items will be deleted", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming deletes both files from storage, empties the adapter and clears the selection
        // once the main looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(first.exists() || second.exists());
        assertEquals(0, adapter.getItemCount());
        assertFalse(adapter.hasSelection());
    }

    @Test
    public void deleteWithNothingSelectedAsksForASelection() throws Exception {
        Screens.putFile("StorySaver/WhatsApp", "a.jpg");
        MyFilesActivity activity = openMyFiles();
        // Called only for its looper idle, so the list is loaded before Delete is pressed.
        Screens.grid(Screens.fragment(activity, SavedFragment.class), R.id.listItems);

        // Delete with no selection shows a toast and opens no dialog, so nothing is removed.
        shadowOf(activity).clickMenuItem(R.id.delete_whatsapp);
        assertEquals("please select images/videos", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void instagramSavedTabShowsItsMessageUntilAFileIsSaved() throws Exception {
        // The third tab of InstagramActivity holds the saved list; with StorySaver/Instagram empty
        // it shows the insta_saved_whats_app message.
        InstagramActivity activity = Robolectric.setupActivity(InstagramActivity.class);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        InstagramSavedFragment fragment = Screens.fragment(activity, InstagramSavedFragment.class);
        RecyclerView grid = Screens.grid(fragment, R.id.listItems);
        TextView message = fragment.getView().findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.insta_saved_whats_app), message.getText().toString());

        // No looper idle comes between commit and the checks, so the list is expected to reload
        // and hide the message as sharedPrefIsInstaFilesUpdates is committed as true.
        Screens.putFile("StorySaver/Instagram", "story.jpg");
        activity.getSharedPreferences(activity.getString(R.string.sharedPrefName), Context.MODE_PRIVATE).edit()
                .putBoolean(activity.getString(R.string.sharedPrefIsInstaFilesUpdates), true).commit();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, message.getVisibility());
    }
}

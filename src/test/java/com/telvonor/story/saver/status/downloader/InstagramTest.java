/*
 * Robolectric tests for the Instagram flows: WebView login and logout, the story tray, the URL tab
 * fed from the clipboard, a user's stories, saving from FullScreenActivity, offline retry, expired
 * sessions, and the home screen's clipboard notification. Before each test StandIn is started,
 * storage is granted, and prefs is bound to the app's shared preferences, whose "cookies" entry
 * holds the session. Several tests write that entry directly to skip the login page. Background
 * work runs through ShadowPausedAsyncTask's executor, which tests replace to delay, hold or watch
 * requests, and results are awaited with Screens.waitFor.
 */
package com.telvonor.story.saver.status.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.telvonor.story.saver.status.downloader.Utils.FullScreenActivity;
import com.telvonor.story.saver.status.downloader.instagramUtils.InstagramSavedFragment;
import com.telvonor.story.saver.status.downloader.instagramUtils.URLFragment;
import com.telvonor.story.saver.status.downloader.instagramUtils.UserDTO;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNotificationManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.telvonor.story.saver.status.downloader.instagramUtils.IGDataAdapter;
import com.telvonor.story.saver.status.downloader.instagramUtils.StatusesFragment;
import com.telvonor.story.saver.status.downloader.instagramUtils.UserStoriesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstagramTest {

    /**
     * Read to check that "cookies" is cleared on logout or on a refused session, and written so a
     * test can start already logged in.
     */
    private SharedPreferences prefs;

    @Before
    public void standIn() throws Exception {
        StandIn.start();
        Screens.grantStorage();
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.sharedPrefName), Context.MODE_PRIVATE);
    }

    /** The login page, which the host's WebView shows: it stores the session and reaches home. */
    private StatusesFragment logIn(String session) {
        InstagramActivity activity = Robolectric.setupActivity(InstagramActivity.class);
        StatusesFragment fragment = Screens.fragment(activity, StatusesFragment.class);
        WebView web = fragment.getView().findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        // With no stored session, the WebView starts on the login URL.
        assertEquals("https://instagram.com/accounts/login", shadowOf(web).getLastLoadedUrl());

        // The cookie is set first, then the resource and page-start callbacks that a real page
        // load would raise are invoked by hand, since the shadow WebView loads nothing.
        CookieManager.getInstance().setCookie("https://www.instagram.com/", session);
        WebViewClient page = shadowOf(web).getWebViewClient();
        page.onLoadResource(web, "https://www.instagram.com/static/bundles/es6/ConsumerLibCommons.js/4f2a.js");
        page.onPageStarted(web, "https://www.instagram.com/", null);
        return fragment;
    }

    /**
     * Lets every background request run, noting for each whether the main thread sits waiting
     * for it, which would freeze the screen.
     */
    private static List<Boolean> mainThreadWaits() {
        // Synchronized because pool threads add entries while the test thread reads the list.
        List<Boolean> waits = Collections.synchronizedList(new ArrayList<>());
        Thread main = Looper.getMainLooper().getThread();
        // Replaces the executor for every AsyncTask started afterwards, so each task runs on the
        // real thread pool after a delay.
        ShadowPausedAsyncTask.overrideExecutor(task -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                // The 200 ms pause gives a main thread that is blocked in AsyncTask.get time to be
                // caught inside that call when its stack is sampled.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Records true when the main thread's stack contains AsyncTask.get( at this moment,
            // which means it is blocked on this result.
            waits.add(Arrays.toString(main.getStackTrace()).contains("AsyncTask.get("));
            task.run();
        }));
        return waits;
    }

    @Test
    public void loginListsTheStoryTrayNewestFirst() throws Exception {
        List<Boolean> waits = mainThreadWaits();
        StatusesFragment fragment = logIn(StandIn.SESSION);
        assertEquals("You are logged in", ShadowToast.getTextOfLatestToast());
        RecyclerView tray = fragment.getView().findViewById(R.id.recyclerView);
        Screens.waitFor(() -> tray.getAdapter() != null);
        IGDataAdapter users = (IGDataAdapter) tray.getAdapter();
        // Two users, with bob listed before alice.
        assertEquals(2, users.getItemCount());
        assertEquals("bob", users.getUserDTO(0).getUsername());
        assertEquals("alice", users.getUserDTO(1).getUsername());
        // A single true entry would mean some request was awaited on the main thread.
        assertFalse(waits.contains(true));

        // Tapping row 1, alice, must open her stories with the id "101".
        Screens.tap(tray, 1, false);
        Intent open = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(UserStoriesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("id"));

        shadowOf(fragment.getActivity()).clickMenuItem(R.id.logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming logout must clear the stored cookies and bring the login WebView back.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(prefs.getString("cookies", null));
        WebView web = fragment.getView().findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());

        // The next login gets its own tray, not the one cached before the logout.
        CookieManager.getInstance().setCookie("https://www.instagram.com/", StandIn.SESSION);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.instagram.com/", null);
        // Compares by identity with the first adapter, so the wait ends only once a new adapter
        // object has been set.
        Screens.waitFor(() -> tray.getAdapter() != users);
        assertEquals(2, tray.getAdapter().getItemCount());
    }

    @Test
    public void leavingTheTrayWhileItsRequestFailsIsSafe() throws Exception {
        // A stored session makes the activity start its tray request right away, without going
        // through the login page.
        prefs.edit().putString("cookies", StandIn.SESSION).commit();
        List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
        // held::add queues tasks without running them, which lets the test decide when the request
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<InstagramActivity> screen = Robolectric.buildActivity(InstagramActivity.class).setup();
        Screens.waitFor(() -> !held.isEmpty());
        // The screen is fully torn down while its request is still queued.
        screen.pause().stop().destroy();

        // Stopping StandIn first makes the held requests fail, and they finish after their
        // fragment is gone; the test expects no toast and no crash.
        StandIn.stop();
        for (Runnable request : new ArrayList<>(held))
            request.run();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aRefusedSessionEndsInTheLoginView() throws Exception {
        // A refused session must show the expiry toast, clear the stored cookies and leave the
        // login WebView visible.
        StatusesFragment fragment = logIn("sessionid=expired");
        Screens.waitFor(() -> "Session Expired,Please login again".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(prefs.getString("cookies", null));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.webView).getVisibility());
    }

    private URLFragment urlTab(String clip) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is on the clipboard before the activity starts, so the URL tab can pick it up
        // when it is created.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", clip));
        InstagramActivity activity = Robolectric.setupActivity(InstagramActivity.class);
        // Lets posted work, such as the tab switch, run before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        return Screens.fragment(activity, URLFragment.class);
    }

    @Test
    public void aCopiedPostLinkOpensItsItems() throws Exception {
        prefs.edit().putString("cookies", StandIn.SESSION).commit();
        URLFragment fragment = urlTab("https://www.instagram.com/p/B2multi/");
        // A copied post link selects tab 1, the URL tab, and fills its field.
        assertEquals(1, ((TabLayout) fragment.getActivity().findViewById(R.id.tabs)).getSelectedTabPosition());
        TextInputLayout field = fragment.getView().findViewById(R.id.outlinedTextField);
        assertEquals("https://www.instagram.com/p/B2multi/", field.getEditText().getText().toString());

        fragment.getView().findViewById(R.id.getItems).performClick();
        // peek leaves the intent queued so the next line can take it.
        Screens.waitFor(() -> shadowOf(fragment.getActivity()).peekNextStartedActivity() != null);
        Intent open = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals("102", open.getStringExtra("id"));
        // Replays the started intent into a real UserStoriesActivity to check the post's owner,
        // bob, and the two items listed.
        UserStoriesActivity stories = Robolectric.buildActivity(UserStoriesActivity.class, open).setup().get();
        assertEquals("bob", ((TextView) stories.findViewById(R.id.userName)).getText().toString());
        assertEquals(2, ((RecyclerView) stories.findViewById(R.id.listItems)).getAdapter().getItemCount());
    }

    @Test
    public void theUrlTabExplainsWhatItCannotOpen() throws Exception {
        URLFragment fragment = urlTab("nothing copied");
        TextInputLayout field = fragment.getView().findViewById(R.id.outlinedTextField);
        View getItems = fragment.getView().findViewById(R.id.getItems);
        getItems.performClick();
        // An empty field is reported by toast. The next two errors are set while typing, before
        // any click: first text that is not a URL, then a URL on another host.
        assertEquals("please enter url", ShadowToast.getTextOfLatestToast());
        field.getEditText().setText("hello");
        assertEquals(fragment.getString(R.string.error_not_url), field.getError().toString());
        field.getEditText().setText("https://example.com/p/1/");
        assertEquals(fragment.getString(R.string.error_not_instagram_link), field.getError().toString());

        // A link without a scheme is still accepted and fetched; a private post ends in
        // error_not_following, which is set only after the request, hence the wait.
        field.getEditText().setText("instagram.com/p/B3private/");
        getItems.performClick();
        Screens.waitFor(() -> field.getError() != null);
        assertEquals(fragment.getString(R.string.error_not_following), field.getError().toString());
    }

    private UserStoriesActivity storiesOf(String id) {
        // Builds the intent the tray would send: the id extra plus a UserDTO extra carrying name
        // and picture.
        UserDTO user = new UserDTO();
        user.setUserId(id);
        user.setUsername("alice");
        user.setProfilePic("https://www.instagram.com/media/alice.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserStoriesActivity.class)
                .putExtra("id", id).putExtra("userDTO", user);
        return Robolectric.buildActivity(UserStoriesActivity.class, intent).setup().get();
    }

    @Test
    public void aUsersStoriesOpenInTheViewerAndSave() throws Exception {
        prefs.edit().putString("cookies", StandIn.SESSION).commit();
        UserStoriesActivity activity = storiesOf("101");
        RecyclerView grid = activity.findViewById(R.id.listItems);
        Screens.waitFor(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Stories are laid out in a three-column grid.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Position 0 holds alice_story2.mp4, so the viewer is asked to play a video whose media
        // path is that URL.
        Screens.tap(grid, 0, false);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("videoView", false));
        assertEquals("https://www.instagram.com/media/alice_story2.mp4",
                open.getParcelableExtra(activity.getString(R.string.current_media_path)).toString());

        // The Instagram screen exists before the save, so its Saved grid is already showing; its
        // count rising to 1 proves it picked up the saved flag.
        InstagramActivity instagram = Robolectric.setupActivity(InstagramActivity.class);
        RecyclerView saved = Screens.grid(Screens.fragment(instagram, InstagramSavedFragment.class), R.id.listItems);
        FullScreenActivity viewer = Robolectric.buildActivity(FullScreenActivity.class, open).setup().get();
        viewer.findViewById(R.id.save).performClick();
        Screens.waitFor(() -> saved.getAdapter().getItemCount() == 1);
        // The file lands under the app folder's Instagram subfolder, named after the URL's last
        // segment.
        File video = new File(Environment.getExternalStorageDirectory(), "StorySaver/Instagram/alice_story2.mp4");
        assertTrue(video.length() > 0);
    }

    @Test
    public void storiesOfflineShowRetryWhichLoadsThemOnceOnline() throws Exception {
        prefs.edit().putString("cookies", StandIn.SESSION).commit();
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The current network info is kept so it can be restored after the offline start.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network info, the screen must show noInternet instead of requesting
        // stories.
        network.setActiveNetworkInfo(null);
        UserStoriesActivity activity = storiesOf("101");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noInternet).getVisibility());

        network.setActiveNetworkInfo(online);
        // After the network is restored, Retry must hide noInternet and load both stories.
        activity.findViewById(R.id.retry).performClick();
        RecyclerView grid = activity.findViewById(R.id.listItems);
        Screens.waitFor(() -> grid.getAdapter() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.noInternet).getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void storiesWithoutASessionEndIt() throws Exception {
        // With an expired session, the stories screen must finish itself, show its toast and clear
        // the stored cookies.
        prefs.edit().putString("cookies", "sessionid=expired").commit();
        UserStoriesActivity activity = storiesOf("101");
        Screens.waitFor(activity::isFinishing);
        assertEquals("Session Expired,please login again!", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("cookies", null));
    }

    @Test
    public void copyingAPostLinkOnTheHomeScreenNotifies() throws Exception {
        // The watching executor is installed before the home screen starts, so its clipboard
        // requests are recorded too.
        List<Boolean> waits = mainThreadWaits();
        prefs.edit().putString("cookies", StandIn.SESSION).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));

        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/B1single/"));
        // The notification appears only after a background request completes, so it is polled for.
        Screens.waitFor(() -> notifications.getNotification(9876) != null);
        Notification copied = notifications.getNotification(9876);
        assertEquals("Instagram link copied", copied.extras.getString(Notification.EXTRA_TITLE));
        // Its content intent opens the post owner's stories, UserStoriesActivity with the id
        // "101".
        Intent open = shadowOf(copied.contentIntent).getSavedIntent();
        assertEquals(UserStoriesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("id"));
        assertFalse(waits.contains(true));

        // A private post's link produces a toast instead of a notification.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/B3private/"));
        Screens.waitFor(() -> "oops! its private profile,please follow the page to download items"
                .equals(ShadowToast.getTextOfLatestToast()));

        // Once the home screen is gone, a copied link fetches nothing.
        home.pause().stop().destroy();
        // The request count before and after a one-second pause must match, showing that a copy
        // made after destroy starts nothing.
        int requests = waits.size();
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/B1single/"));
        Thread.sleep(1000);
        assertEquals(requests, waits.size());
    }
}

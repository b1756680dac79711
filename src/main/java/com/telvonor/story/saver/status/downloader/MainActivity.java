/*
 * Runs the home screen. It sets up the toolbar and drawer, two gradient tiles that open the
 * Instagram and WhatsApp screens, banner ads and a Firebase topic subscription. At launch, a
 * playstoreurl extra is looked up in a local notifications table. Unless that row is flagged, the
 * URL is rebroadcast to FireBaseMessageReceiver. A clipboard listener sends each copied link to a
 * worker thread, which fetches the page and parses the embedded user data. When that user has a
 * nonzero id, it posts a notification that opens UserStoriesActivity. Whether Instagram cookies
 * are stored in shared preferences sets the tile label and which embedded data block is parsed.
 */
package com.telvonor.story.saver.status.downloader;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.morsebyte.shailesh.twostagerating.TwoStageRate;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvonor.story.saver.status.downloader.Utils.DrawerUtils;
import com.telvonor.story.saver.status.downloader.Utils.FireBaseMessaging.FireBaseMessageReceiver;
import com.telvonor.story.saver.status.downloader.Utils.NetworkUtils;
import com.telvonor.story.saver.status.downloader.instagramUtils.UserDTO;
import com.telvonor.story.saver.status.downloader.instagramUtils.UserStoriesActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Passed to requestPermissions in askPermissions; onRequestPermissionsResult does not compare
     * it.
     */
    private static final int REQUEST_PERMISSION = 1001;
    MoPubAdsHandlerBannerNdInterstitial adsHandler;
    private NotificationManager notificationManager;
    LinearLayout waLayout, instaLayout;
    TextView instaTextView;
    SQLiteDatabase sqLiteDatabase;
    ClipboardManager clipboardManager;
    NetworkUtils networkUtils;
    SharedPreferences sharedPreferences;
    /**
     * Kept in a field so onDestroy can remove the exact instance that onCreate registered.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    public final String CHANNEL_ID_URL = "GET_CONTENT_FROM_URL";
    /**
     * With a fixed id, each new copied-link notification replaces the one before it instead of
     * stacking.
     */
    public final int NOTIFICATION_ID_URL = 9876;
    /**
     * SharedPreferences does not hold a strong reference to its listeners, so this field keeps the
     * listener alive for as long as the activity.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    DrawerLayout drawerLayout;
    Toolbar toolbar;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result, READ_EXTERNAL_STORAGE, is checked, and requestCode is not. A
        // denial or an empty result from a cancelled dialog asks again, unless the user chose not
        // to be asked again; the system would then deny at once, and asking again would loop.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("PERMISSION", "permission granted");
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            askPermissions();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView for the window to use
        // it.
        setTheme(R.style.SplashTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Hack to set windowbackground white..
        this.runOnUiThread(new Runnable() {
            public void run() {
                // onCreate already runs on the main thread, so runOnUiThread runs this at once and
                // paints both views white before the first frame.
                findViewById(R.id.parentLayout).setBackgroundColor(Color.WHITE);
                findViewById(R.id.navigation_view).setBackgroundColor(Color.WHITE);
            }
        });

        // The database must be open for the playstoreurl lookup below. It is closed right after
        // that lookup and opened again by the second createDataBase call.
        createDataBase();
        //Get Firebase token for later usage
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed token request is only logged; nothing else here waits on the
                        // token.
                        if (!task.isSuccessful()) {
                            Log.w("firebasetoken", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        // Log it
                        Log.d("firebasetoken", token);
                    }
                });

        // Initialize Google Mobile Ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        if(getIntent().getExtras()!=null) {
            if (getIntent().getExtras().getString("playstoreurl", null) != null) {
                String url = getIntent().getExtras().getString("playstoreurl");
                // The row keyed by this URL is read as clicked OR never. Example: clicked 0 and
                // never 1 gives 1, so the broadcast is suppressed.
                String check = "SELECT (clicked OR never) FROM " + "notifications" + " where " + "url" + "=?";

                // The URL is bound as a query parameter, so its characters are never read as SQL.
                Cursor res = sqLiteDatabase.rawQuery(check, new String[]{url});
                // With no matching row, moveToFirst is false and sendGetIt stays true, so a URL
                // missing from the table is always forwarded.
                boolean sendGetIt = true;

                // URL is the table's primary key, so at most one row can match and only the first
                // is read.
                if (res.moveToFirst())
                    if (res.getCount() != 0 && res.getInt(0) == 1) {
                        sendGetIt = false;
                    }
                res.close();

                if (sendGetIt) {
                    // Explicit broadcast to FireBaseMessageReceiver by class, with action getIt
                    // and the same URL as an extra.
                    Intent intent = new Intent(this, FireBaseMessageReceiver.class);
                    intent.setAction("getIt");
                    intent.putExtra("playstoreurl", getIntent().getExtras().getString("playstoreurl"));
                    sendBroadcast(intent);
                }
            }
        }
        // Closing here ends the handle opened for the lookup. Any later use of the field relies on
        // the createDataBase call further down.
        if (sqLiteDatabase != null && sqLiteDatabase.isOpen())
            sqLiteDatabase.close();

        GradientDrawable waGradient;
        // Nine colour stops drawn from bottom-left to top-right make the Instagram tile
        // background.
        GradientDrawable instaGradient = new GradientDrawable(GradientDrawable.Orientation.BL_TR,
                new int[]{Color.parseColor("#F9ED32"), Color.parseColor("#F6C83F"),Color.parseColor("#F2735F"),
                        Color.parseColor("#EF3E73"), Color.parseColor("#EE2A7B"), Color.parseColor("#D22A8A"),
                        Color.parseColor("#8B2AB1"), Color.parseColor("#1C2AEF"), Color.parseColor("#002AFF")});

        // Five colour stops drawn from top-left to bottom-right make the WhatsApp tile background.
        waGradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#32BA46"), Color.parseColor("#34BC48"),
                Color.parseColor("#3DC350"), Color.parseColor("#4CD05E"), Color.parseColor("#61E271")});

        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.name);
        setSupportActionBar(toolbar);

        // Find our drawer view
        drawerLayout = findViewById(R.id.drawer_layout);
        // The open and close strings are the accessibility descriptions the toggle announces.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);

        drawerLayout.addDrawerListener(drawerToggle);
        // Makes the toggle icon match the drawer's current open or closed state.
        drawerToggle.syncState();
        DrawerUtils.getDrawer(this, R.id.nav_home);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        networkUtils = new NetworkUtils(this);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Every clipboard change is checked. Non-link content yields null and is ignored by
        // showNotification, which runs on a worker thread because it waits for the page fetch.
        clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                final String url = NetworkUtils.getUrl(clipboardManager, MainActivity.this);
                // A new thread starts for each change, so rapid copies can run several fetches at
                // once; all of them post under the same notification id.
                new Thread(() -> showNotification(url)).start();
            }
        };

        // getSystemService can return null, so registration is guarded here, and removal is
        // guarded the same way in onDestroy.
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        instaLayout = findViewById(R.id.insta);
        waLayout = findViewById(R.id.waLayout);
        instaTextView = findViewById(R.id.instaTextView);

        createDataBase();
        subscribeToNotifications();

        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only a change under the cookies key refreshes the Instagram tile label.
                if (key.equals("cookies")) {
                    loggedInWithInsta(key);
                }
            }
        };

        // Both loggedInWithInsta and showNotification read cookies from this instance, so it must
        // be set before the first loggedInWithInsta call below.
        sharedPreferences = getSharedPreferences(getResources().getString(R.string.sharedPrefName), Context.MODE_PRIVATE);

        //Disable fb ads
        sharedPreferences.edit().putBoolean(getString(R.string.isFbAdsEnabled), false).apply();

        //Enable google ads
        sharedPreferences.edit().putBoolean(getString(R.string.isGoogleAdsEnabled), true).apply();

        // Because the listener is registered after the two ad-flag writes, those writes never
        // reach it.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Sets the label once from the stored state; later changes arrive through the listener.
        loggedInWithInsta("cookies");
        setAds();

        waLayout.setBackground(waGradient);
        waLayout.setOnClickListener(this);

        instaLayout.setOnClickListener(this);

        instaLayout.setBackground(instaGradient);

        //Ask needed permissions such media and ratings
        askPermissions();

    }

    /**
     * Runs on a worker thread. It returns without a notification for a null URL, a page with
     * neither data marker, a pattern that finds no match, or a null user.
     */
    private void showNotification(String url) {
        if(url==null)
            return;

        // Channels exist only from Android 8.0. Creating one with an existing id does not add a
        // second channel, so repeating this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_URL, "Channel For Copied URL notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // DEFAULT_ALL turns on the default sound, vibration and lights. Auto-cancel removes the
        // notification once it is tapped.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID_URL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setWhen(System.currentTimeMillis())
                .setContentText("Tap to show")
                .setAutoCancel(true)
                .setContentTitle ("Instagram link copied")
                .setDefaults(Notification.DEFAULT_ALL);

        try {
            // get() waits for the fetch to finish, so this call blocks the worker thread that
            // runs showNotification. A null result fails the contains check below and is caught by
            // the catch block.
            String result = new NetworkUtils.getContentFromUrl(this).execute(url).get();

            if (!result.contains("window.__additionalDataLoaded(") && !result.contains("window._sharedData"))
                return;

            // Captures the JSON object starting with a graphql key inside the
            // __additionalDataLoaded call. The greedy .* stretches the capture to the last brace
            // before ');</script>'.
            Pattern pattern = Pattern.compile("window.__additionalDataLoaded\\(.*,(\\{\"graphql\".*\\})\\);</script>");

            // Chooses the _sharedData pattern when that marker is present, unless cookies are
            // stored and the other marker is present too. Examples: no cookies with both markers
            // uses _sharedData; cookies with both markers keeps graphql; only
            // __additionalDataLoaded keeps graphql either way.
            if (result.contains("window._sharedData") &&
                    !(sharedPreferences.getString("cookies", null) != null &&
                            result.contains("window.__additionalDataLoaded(")))
                pattern = Pattern.compile("window._sharedData = (\\{\"config\".*\\});</script>");

            Matcher matcher = pattern.matcher(result);

            if (!matcher.find())
                return;
                // The captured JSON text goes to getItemUserDTO and is also passed unchanged to
                // UserStoriesActivity.
                String jsonObjStr = matcher.group(1);

                UserDTO userDTO = networkUtils.getItemUserDTO(jsonObjStr);

                if (userDTO == null)
                    return;

                // A user id of "0" means the profile data is not accessible. The message depends
                // on whether any cookies are stored. Toasts are shown from the main thread.
                if (userDTO.getUserId().equals("0")) {
                    if (sharedPreferences.getString("cookies", null) == null)
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "login in the savestory app to download items", Toast.LENGTH_LONG).show());
                    else
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "oops! its private profile,please follow the page to download items", Toast.LENGTH_LONG).show());
                    return;
                }

                Intent intent = new Intent(MainActivity.this, UserStoriesActivity.class);
                // CLEAR_TOP clears any activities above an existing UserStoriesActivity when the
                // notification is tapped.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("id", userDTO.getUserId());
                intent.putExtra("userDTO", userDTO);
                intent.putExtra("jsonObjectStr", jsonObjStr);
                intent.putExtra("isFromUrlTab",true);

                // Request code 0 with FLAG_UPDATE_CURRENT makes each new link overwrite the extras
                // of the earlier pending intent, matching the fixed notification id.
                final PendingIntent getIt = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The loader is set up for this one request and destroyed in the completion and
                // failure callbacks.
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
                // The picture is requested at the platform's large-icon size so it fits the
                // notification.
                ImageLoader.getInstance().loadImage(userDTO.profilePic, new ImageSize(getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height)), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // If the picture fails to load, the app logo is used as the large icon, so
                        // a notification is still posted.
                        notificationBuilder.setContentIntent(getIt);
                        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
                        notificationManager.notify(NOTIFICATION_ID_URL, notificationBuilder.build());
                        ImageLoader.getInstance().destroy();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        notificationBuilder.setContentIntent(getIt);
                        notificationBuilder.setLargeIcon(Bitmap.createBitmap(loadedImage));
                        notificationManager.notify(NOTIFICATION_ID_URL, notificationBuilder.build());
                        ImageLoader.getInstance().destroy();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
        }
        catch (Exception e){
            // Failures in the fetch, a null page, parsing or intent setup are only printed; no
            // notification or toast follows.
            e.printStackTrace();
        }
    }

    private void askRating() {

        // Sets thresholds of 3 install days, 5 launches and 5 events; showIfMeetsConditions judges
        // them to decide whether the prompt appears.
        TwoStageRate rate = TwoStageRate.with(MainActivity.this);

        rate.setInstallDays(3);
        rate.setLaunchTimes(5);
        rate.setEventsTimes(5);
        rate.showIfMeetsConditions();
    }

    /**
     * Only the write permission is checked, but read and write are requested together. The rating
     * prompt is reached from here only when write is already granted.
     */
    private void askPermissions() {

        int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
            return;
        }
        askRating();
    }

    /**
     * Takes the key so the preference listener can pass the key that changed. Any non-null value
     * under it counts as logged in.
     */
    public void loggedInWithInsta(String key) {

        String cookies = sharedPreferences.getString(key, null);

        if (cookies != null) {
            instaTextView.setText(R.string.for_instagram);
        } else {
            instaTextView.setText(R.string.login_with_instagram);
        }
    }

    private void setAds() {
        // The MainActivity tag is the name the handler matches before loading anything. Only the
        // first banner slot is requested here.
        adsHandler = new MoPubAdsHandlerBannerNdInterstitial(MainActivity.this, "MainActivity");
        adsHandler.handleBannerAds();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button toggles the drawer rather than navigating up, even though
                // display-home-as-up is turned on.
                if (drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else
                    drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // While the drawer is open, back closes it instead of leaving the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();

    }

    public void subscribeToNotifications() {
        // Subscribes to the savestory topic; the result is only logged.
        FirebaseMessaging.getInstance().subscribeToTopic("savestory")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "Subscribed";

                        if (!task.isSuccessful())
                            msg = "not Subscribed";

                        Log.d(MainActivity.this.getLocalClassName(), msg);
                    }
                });

    }

    public void createDataBase() {

        // Each call opens a new handle and overwrites the field. URL is the primary key, so each
        // URL has at most one row of clicked and never flags.
        sqLiteDatabase = this.openOrCreateDatabase("myDB", Context.MODE_PRIVATE, null);
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS notifications(URL VARCHAR PRIMARY KEY NOT NULL," +
                "clicked INTEGER,never INTEGER)");
    }

    @Override
    public void onClick(View view) {

        // Both tiles share this listener, and the view id picks the screen to open.
        switch (view.getId()) {
            case R.id.insta:
                Intent instaIntent = new Intent(MainActivity.this, InstagramActivity.class);
                instaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(instaIntent);
                break;

            case R.id.waLayout:
                Intent waIntent = new Intent(MainActivity.this, ForWhatsAppActivity.class);
                waIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(waIntent);
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration onCreate made. adsHandler is set by setAds in onCreate, so it
        // is expected to be non-null here.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        if (clipboardManager != null)
            clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        if (sqLiteDatabase != null && sqLiteDatabase.isOpen())
            sqLiteDatabase.close();
        adsHandler.destroyRequested();
        // Clears Fresco's memory and disk caches when the activity is destroyed.
        Fresco.getImagePipeline().clearCaches();

        super.onDestroy();
    }
}

/*
 * Shows one user's stories as a three-column grid and opens a tapped story full screen. The
 * launching Intent may carry the user id, a UserDTO for the header, and an isFromUrlTab flag with
 * a ready JSON string. When that flag is set, the list is parsed from the string. Otherwise it is
 * fetched from an Instagram GraphQL URL by the getStatuses AsyncTask. A registered connectivity
 * receiver decides between the no-internet layout and loading. Loading happens only while no
 * stories are held yet.
 */
package com.telvonor.story.saver.status.downloader.instagramUtils;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.telvonor.story.saver.status.downloader.MoPubAdsHandlerBannerNdInterstitial;
import com.telvonor.story.saver.status.downloader.R;
import com.telvonor.story.saver.status.downloader.Utils.DataAdapter;
import com.telvonor.story.saver.status.downloader.Utils.FullScreenActivity;
import com.telvonor.story.saver.status.downloader.Utils.NetworkChangeReceiver;
import com.telvonor.story.saver.status.downloader.Utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserStoriesActivity extends AppCompatActivity implements NetworkChangeReceiver.ConnectionChangeCallback {
    RecyclerView recyclerView;
    String url;
    NetworkUtils networkUtils;
    MoPubAdsHandlerBannerNdInterstitial adsHandler;
    RelativeLayout adsLayout;
    UserDTO userDTO = null;
    SimpleDraweeView profilePic;
    NetworkChangeReceiver networkChangeReceiver;
    RelativeLayout noInternet;
    /**
     * Last known connectivity, so onConnectionChange acts only when the state actually flips.
     */
    boolean prevState;
    MaterialTextView userName;
    SharedPreferences sharedPreferences;
    /**
     * When true, stories come from jsonObjectStr and no network request is made.
     */
    boolean isFromUrlTab;
    String jsonObjectStr;
    DataAdapter dataAdapter;
    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Stays null or empty until a load succeeds, and while it does, each switch to online triggers
     * another load.
     */
    private ArrayList<StatusDTO> statusDTOArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_stories);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        profilePic = findViewById(R.id.profile_pic);
        userName = findViewById(R.id.userName);
        noInternet = findViewById(R.id.noInternet);
        shimmerFrameLayout = findViewById(R.id.shimmer_frame_layout);

        // Registered here and unregistered in onDestroy, so the callback lives exactly as long as
        // the activity.
        networkChangeReceiver = new NetworkChangeReceiver(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);
        networkChangeReceiver.setConnectionChangeCallback(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Default used when the Intent has no extras at all. The value is spliced straight into
        // the reel_ids array of the query below.
        String userID = "0";
        if (getIntent().getExtras() != null) {
            userID = getIntent().getExtras().getString("id");
            userDTO = (UserDTO) getIntent().getSerializableExtra("userDTO");
            isFromUrlTab = getIntent().getBooleanExtra("isFromUrlTab", false);
            if (isFromUrlTab)
                jsonObjectStr = getIntent().getExtras().getString("jsonObjectStr");


        }
        // The header is filled only when a UserDTO was passed. The border and padding are applied
        // only if the drawee hierarchy already has rounding set up.
        if (userDTO != null) {
            profilePic.setImageURI(userDTO.getProfilePic());
            RoundingParams roundingParams = profilePic.getHierarchy().getRoundingParams();
            if (roundingParams != null) {
                roundingParams.setBorder(getColor(R.color.colorRoundCorner), 4.0f);
                roundingParams.setScaleDownInsideBorders(true);
                roundingParams.setPadding(8.0f);
                profilePic.getHierarchy().setRoundingParams(roundingParams);
            }
            userName.setText(userDTO.getUsername());
        }

        // Built once in onCreate. The query variables are a JSON object with its quotes
        // percent-encoded as %22, and userID sits inside the reel_ids array.
        url = "https://www.instagram.com/graphql/query/?query_hash=f5dc1457da7a4d3f88762dae127e0238&variables=" +
                "{%22reel_ids%22:[" + userID + "],%22tag_names%22:[],%22location_ids%22:[],%22highlight_reel_ids%22:[],%22precomposed_overlay%22:false,%22show_story_viewer_list%22:true,%22story_viewer_fetch_count%22:50," +
                "%22story_viewer_cursor%22:%22%22," +
                "%22stories_video_dash_manifest%22:false" +
                "}";

        networkUtils = new NetworkUtils(UserStoriesActivity.this);
        recyclerView = findViewById(R.id.listItems);
        adsLayout = findViewById(R.id.adsView);
        sharedPreferences = getSharedPreferences(getResources().getString(R.string.sharedPrefName), MODE_PRIVATE);
        // Captured before the first showOrHideNoInternetLayout call, so the initial screen matches
        // the current connectivity.
        prevState = networkChangeReceiver.isNetworkAvailable();
        MaterialButton retry = findViewById(R.id.retry);
        // Retry re-reads connectivity and runs the same show-or-load path as a real connectivity
        // change.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHideNoInternetLayout(!networkChangeReceiver.isNetworkAvailable());
            }
        });
        // Creates the banner handler now. showOrHideNoInternetLayout calls setAds again when
        // online, replacing the adsHandler field with a new instance.
        setAds();
        showOrHideNoInternetLayout(!prevState);


    }

    /**
     * Offline hides the grid and shows the no-internet layout. Online starts a load only if no
     * stories are held. The URL-tab path parses synchronously, builds the adapter and hides the
     * shimmer at once. The network path leaves the shimmer running until getStatuses finishes.
     */
    void showOrHideNoInternetLayout(boolean internetNotAvailable) {
        if (internetNotAvailable) {
            noInternet.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            if (statusDTOArrayList == null || statusDTOArrayList.size() == 0) {
                toggleShimmerView(true);
                if (isFromUrlTab) {
                    statusDTOArrayList = networkUtils.getItemsDTO(jsonObjectStr);
                    setData();
                    toggleShimmerView(false);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new getStatuses().execute(url);
                        }
                    }).start();
                }
            }
            // On a later reconnect this restores an already built adapter. On a first network load
            // dataAdapter is still null, so the shimmer keeps showing.
            if (dataAdapter != null) {
                toggleShimmerView(false);
                recyclerView.setAdapter(dataAdapter);
            }
            setAds();
            noInternet.setVisibility(View.GONE);
        }
    }


    @Override
    public void onConnectionChange(boolean isConnected) {
        // Broadcasts that repeat the current state are ignored, so a reconnect does not reset the
        // screen.
        if (prevState != isConnected)
            showOrHideNoInternetLayout(!isConnected);
        prevState = isConnected;

    }

    @Override
    protected void onDestroy() {
        // adsHandler is non-null here because onCreate always calls setAds.
        unregisterReceiver(networkChangeReceiver);
        adsHandler.destroyRequested();
        super.onDestroy();
    }


    private void setAds() {
        adsHandler = new MoPubAdsHandlerBannerNdInterstitial(UserStoriesActivity.this, "MainActivity");
        adsHandler.handleBannerAds2();
    }


    private void toggleShimmerView(boolean show) {
        if (show) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmer();
            recyclerView.setVisibility(View.GONE);
        } else {
            shimmerFrameLayout.setVisibility(View.GONE);
            shimmerFrameLayout.stopShimmer();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the URL in doInBackground and parses it as JSON. Any exception, from the
     * connection or the parser, yields null, which onPostExecute reports as a failed retrieval.
     */
    class getStatuses extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(networkUtils.getResponseFromHttpConnection(strings[0]));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            // The shimmer is stopped first so it ends in every outcome, including a parse
            // exception below.
            toggleShimmerView(false);
            if (jsonObject != null) {
                try {
                    // An empty data.reels_media array is treated as an expired login. The saved
                    // "cookies" preference is cleared and the screen closes. A response without
                    // these keys throws, and the catch only logs it.
                    if (jsonObject.getJSONObject("data").getJSONArray("reels_media").length() == 0) {
                        Toast.makeText(UserStoriesActivity.this, "Session Expired,please login again!", Toast.LENGTH_SHORT).show();
                        sharedPreferences.edit().putString("cookies", null).apply();
                        finish();
                    } else {
                        statusDTOArrayList = networkUtils.getStatusDTOArrayList(jsonObject);
                        setData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(UserStoriesActivity.this, "failed to retrieve the data", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(jsonObject);
        }
    }

    /**
     * Builds a fresh adapter on every call and binds it to a vertical grid with three columns.
     */
    private void setData() {
        dataAdapter = new DataAdapter(statusDTOArrayList);
        dataAdapter.setClickListener(new DataAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                Intent intent = new Intent(UserStoriesActivity.this, FullScreenActivity.class);
                // Sets the media path to the picture first. For a video item the same key is
                // overwritten with the video URL and the videoView flag is added.
                intent.putExtra(getResources().getString(R.string.current_media_path), dataAdapter.getStatus(pos).getStatusPicOrVideo());
                if (dataAdapter.IGisVideo(pos)) {
                    intent.putExtra("videoView", true);
                    intent.putExtra(getResources().getString(R.string.current_media_path), dataAdapter.getStatus(pos).getVideoUrl());

                }
                intent.putExtra("status", statusDTOArrayList.get(pos));
                // userDTO is null when the launching Intent carried none.
                intent.putExtra("user", userDTO);
                intent.putExtra("isInsta", true);

                startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View view, int pos) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(UserStoriesActivity.this, 3, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(dataAdapter);
    }

}

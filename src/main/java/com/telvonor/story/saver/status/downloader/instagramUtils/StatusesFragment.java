/*
 * Shows the list of users with available stories after the user logs in through an embedded
 * WebView. The session cookie, a query hash and a script link are kept in one shared preferences
 * file, and a preference listener drives most of the flow. Saving cookies hides the login page and
 * fetches the list, saving the hash rebuilds the query URL and fetches, and clearing cookies
 * brings the login page back. The hash is pulled out of a downloaded script, and the WebView
 * records that script's link while it loads pages. A connectivity receiver and a retry button
 * switch between the offline, server-error, login and list layouts.
 */
package com.telvonor.story.saver.status.downloader.instagramUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.telvonor.story.saver.status.downloader.InstagramActivity;
import com.telvonor.story.saver.status.downloader.R;
import com.telvonor.story.saver.status.downloader.Utils.NetworkChangeReceiver;
import com.telvonor.story.saver.status.downloader.Utils.NetworkUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Gets connectivity changes through onConnectionChange. Back presses come through onBackKeyPressed
 * only while toggleLoginView(true) has registered this fragment with the activity.
 */
public class StatusesFragment extends Fragment implements NetworkChangeReceiver.ConnectionChangeCallback, InstagramActivity.OnBackPressedListener {
    /**
     * Last known connectivity, seeded in onCreate; onConnectionChange compares against it so only
     * a real change alters the layout.
     */
    private boolean prevState;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Rebuilt by the preference listener whenever a non-null hash is saved; getUsers always
     * requests this URL.
     */
    private String queryUrl;
    private SharedPreferences sharedPreferences;
    private NetworkUtils networkUtils;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerFrameLayout;
    private RelativeLayout serverErrorLayout,noInternet;
    /**
     * Cache of the last fetched list: getData fetches only while this is null or empty, and
     * otherwise reuses igDataAdapter.
     */
    private ArrayList<UserDTO> userDTOArrayList;
    private IGDataAdapter igDataAdapter;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    WebView webView;
    MenuItem logout;
    public static StatusesFragment newInstance(){
        return new StatusesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the logout item is never added.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Everything below needs a context; if there is none, the preferences, receiver and
        // listener all stay null.
        if (getContext()!=null) {
            networkUtils=new NetworkUtils(getContext());
            sharedPreferences = getContext().getSharedPreferences(getString(R.string.sharedPrefName), Context.MODE_PRIVATE);
            // The hash from preferences is followed by a fixed, URL-encoded variables string.
            queryUrl = "https://www.instagram.com/graphql/query/?query_hash=" + sharedPreferences.getString("hashValue",null)+"&variables=%7B%22only_stories%22%3Atrue%2C%22stories_prefetch%22%3Atrue%2C%22stories_video_dash_manifest%22%3Afalse%7D";
            preferenceChangeListener= new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The listener can fire after the fragment is detached, and every branch below
                    // touches the activity or the views.
                    if(!isAdded())return;
                    // Example: if no pattern match is found, getHashValue clears jsLink, which
                    // lands here with no hash and calls getHashValue. With no link but with
                    // cookies, it loads the home page. onLoadResource then saves a new jsLink,
                    // which lands here again and starts a fresh download.
                    if (key.equals("hashValue")||key.equals("jsLink")){
                        if (sharedPreferences.getString("hashValue",null)!=null) {
                            queryUrl = "https://www.instagram.com/graphql/query/?query_hash=" + sharedPreferences.getString("hashValue",null)+"&variables=%7B%22only_stories%22%3Atrue%2C%22stories_prefetch%22%3Atrue%2C%22stories_video_dash_manifest%22%3Afalse%7D";
                            if (sharedPreferences.getString("cookies",null)!=null){
                                getData();
                            }
                        }else{
                            getHashValue();
                        }
                    }
                    // A stored cookie means logged in: show the list and fetch. A null cookie
                    // sends the user back to the login page.
                    if (key.equals("cookies")){
                        if (sharedPreferences.getString(key,null)!=null){
                            toggleLoginView(false);

                        }else{
                            // The next login fetches its own tray, so the cached one is dropped.
                            userDTOArrayList=null;
                            igDataAdapter=null;
                            toggleLoginView(true);
                        }
                    }
                }
            };
            // Undone in onDestroy; until then, every preference write made anywhere in the app
            // reaches the listener.
            sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
            networkChangeReceiver = new NetworkChangeReceiver(getContext());
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Paired with unregisterReceiver in onDestroy.
            getContext().registerReceiver(networkChangeReceiver, intentFilter);
            networkChangeReceiver.setConnectionChangeCallback(this);
            // Seeded after registration, so the first callback is compared with the state at
            // creation.
            prevState = networkChangeReceiver.isNetworkAvailable();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statuses,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        shimmerFrameLayout=view.findViewById(R.id.shimmer_frame_layout);
        recyclerView=view.findViewById(R.id.recyclerView);
        webView= view.findViewById(R.id.webView);
        webView.requestFocus(View.FOCUS_DOWN);
        // Watches page starts for a successful login and resource loads for the script link.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Reaching the home page means the login succeeded; keep the session cookies
                if (url.equals("https://www.instagram.com/")){
                    // Saving the cookie fires the listener, which hides the login page and fetches
                    // the list.
                    sharedPreferences.edit().putString("cookies",CookieManager.getInstance().getCookie(url)).apply();
                     Toast.makeText(getActivity(),"You are logged in",Toast.LENGTH_SHORT).show();
                    webView.onPause();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Any resource whose URL contains this text is recorded as the script link. Saving
                // it fires the listener, which calls getHashValue when no hash is stored yet.
                if (url.contains("ConsumerLibCommons")){
                    sharedPreferences.edit().putString("jsLink",url).apply();
                }
                super.onLoadResource(view, url);
            }


        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        serverErrorLayout=view.findViewById(R.id.serverError);
        noInternet=view.findViewById(R.id.noInternet);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        MaterialButton retry = view.findViewById(R.id.retry);
        // Rechecks connectivity on each tap. When online, this hides the offline layout, and that
        // path calls toggleLoginView, which may refetch.
        retry.setOnClickListener(v -> showNoInternetConnectionDialog(!networkChangeReceiver.isNetworkAvailable()));
        // The first layout depends only on whether a session cookie is stored.
        if (sharedPreferences.getString("cookies",null)!=null){
            toggleLoginView(false);
        }else {
            toggleLoginView(true);
        }
        // Applied after the login choice, so an offline start overrides it. An online start runs
        // toggleLoginView a second time.
        showNoInternetConnectionDialog(!prevState);
        if (sharedPreferences.getString("hashValue",null)==null){
            getHashValue();
        }
        MaterialButton contactUs=view.findViewById(R.id.contact_us);
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the link fires the listener: with a hash stored it rebuilds the URL and
                // refetches if logged in; without one it calls getHashValue.
                sharedPreferences.edit().putString("jsLink",null).apply();
            }
        });

    }

    /**
     * Returns early when the listener fires before onViewCreated has found the views. When both
     * blocks run, the adapter is shown while a fetch is in progress.
     */
    private void getData() {
        if (recyclerView==null || shimmerFrameLayout==null)return;
        if (userDTOArrayList==null || userDTOArrayList.size()==0) {
            toggleView(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new getUsers().execute(queryUrl);
                }
            }).start();
        }
        if (igDataAdapter!=null){
            toggleView(false);
            recyclerView.setAdapter(igDataAdapter);
        }

    }
    /**
     * Login mode shows the WebView on the login page and routes back presses to it. List mode
     * unregisters that routing and leaves the list's visibility to getData and toggleView. The
     * logout item always shows the opposite of the login page.
     */
    public void toggleLoginView(boolean showLogin){
        showOrHideLogoutItem(!showLogin);
        if (showLogin){
            if (isAdded())
            ((InstagramActivity) requireActivity()).setOnBackPressedListener(this);
            webView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            webView.loadUrl("https://instagram.com/accounts/login");
        }else {
            if (isAdded())
            ((InstagramActivity)requireActivity()).setOnBackPressedListener(null);
            getData();
            webView.setVisibility(View.GONE);
        }

    }
    /**
     * True shows the shimmer placeholder in place of the list; false stops it and shows the list
     * again.
     */
    private void toggleView(boolean show){
        if (show){
            recyclerView.setVisibility(View.GONE);
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmer();
        }else {
            shimmerFrameLayout.setVisibility(View.GONE);
            shimmerFrameLayout.stopShimmer();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Downloads the script on a worker thread, which waits for it via get(), so the main thread
     * never blocks; the layout changes are posted back to the view. An empty or null body changes
     * nothing.
     */
    public void getHashValue() {
        // With no link stored, loading the home page while logged in lets onLoadResource record
        // one. Logged out, nothing happens here; the login page's own loads can record it instead.
        String jsLink=sharedPreferences.getString("jsLink",null);
        if (jsLink!=null) {
            new Thread(() -> {
            try {
                String script= new NetworkUtils.getContentFromUrl(getContext()).execute(jsLink).get();
                if (script != null && script.length() > 0) {
                    // Captures exactly 32 characters between quotes after that assignment; the
                    // leading unescaped dot matches any character.
                    Pattern hashPattern = Pattern.compile("e.FEED_PAGE_EXTRAS_QUERY_ID=\"(.{32})\"");
                    Matcher matcher = hashPattern.matcher(script);
                    if (matcher.find()) {
                        // Layout calls must run on the main thread, so they are posted through the
                        // WebView.
                        webView.post(() -> showOrHideServerErrorDialog(false));
                        // Saving the hash fires the listener, which rebuilds queryUrl and fetches
                        // data.
                        sharedPreferences.edit().putString("hashValue", matcher.group(1)).apply();
                    }else {
                        // With no match, the stale link is dropped, which fires the listener and
                        // restarts the search (see the example at its hash branch). The
                        // server-error layout is also shown.
                        sharedPreferences.edit().putString("jsLink",null).apply();
                        webView.post(() -> showOrHideServerErrorDialog(true));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            }).start();
        }else{
            if (sharedPreferences.getString("cookies",null)!=null){
                webView.loadUrl("https://instagram.com/");
            }
        }
    }

    /**
     * Requests the query URL in the background and parses the body as JSON. Any failure, including
     * a null body, yields null.
     */
    private class getUsers extends AsyncTask<String,Void,JSONObject>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            try {
                String response=networkUtils.getResponseFromHttpConnection(strings[0]);
                return new JSONObject(response);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The fragment may have left its activity while the request ran; its context is gone.
            if(!isAdded())return;
            toggleView(false);
            // Three outcomes: a JSON null user means the session expired; any other user fills the
            // list; a null or empty object shows a failure toast.
            if (jsonObject!=null && jsonObject.length()!=0) {
                try {

                    // getString turns a JSON null into the text "null". Clearing the cookie then
                    // fires the listener, which shows the login page.
                    if (jsonObject.getJSONObject("data").getString("user").equals("null")){
                        sharedPreferences.edit().putString("cookies",null).apply();
                        Toast.makeText(getContext(),"Session Expired,Please login again",Toast.LENGTH_SHORT).show();
                    } else {
                        userDTOArrayList = networkUtils.getUserDTOArrayList(jsonObject);
                        igDataAdapter = new IGDataAdapter(getContext(), userDTOArrayList);
                        igDataAdapter.setClickListener(new IGDataAdapter.ItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                Intent userIntent=new Intent(getContext(), UserStoriesActivity.class);
                                // The clicked user's id and DTO go to UserStoriesActivity.
                                userIntent.putExtra("id",igDataAdapter.getClickedId(position));
                                userIntent.putExtra("userDTO",igDataAdapter.getUserDTO(position));
                                startActivity(userIntent);
                            }

                            @Override
                            public boolean onItemLongClick(View view, int position) {
                                return false;
                            }
                        });
                        recyclerView.setAdapter(igDataAdapter);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                // Clearing the cache makes the next getData fetch again instead of reusing old
                // data.
                userDTOArrayList=null;
                Toast.makeText(getContext(),"failed to retrieve data",Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(jsonObject);
        }
    }


    /**
     * Example: if prevState is true and the callback reports false, the offline layout is shown. A
     * second false leaves the layout unchanged.
     */
    @Override
    public void onConnectionChange(boolean isConnected) {
        // Only a transition toggles the offline layout.
        if (prevState!=isConnected)
        showNoInternetConnectionDialog(!isConnected);
        prevState=isConnected;
    }
    /**
     * The else belongs to the inner if, so with no stored cookie neither branch runs. Hiding the
     * error goes through toggleLoginView(false), which refetches when the cache is empty.
     */
    void showOrHideServerErrorDialog(boolean show){
        if (sharedPreferences.getString("cookies",null)!=null)
        if (show){
            webView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            webView.stopLoading();
            noInternet.setVisibility(View.GONE);
            serverErrorLayout.setVisibility(View.VISIBLE);
        }else {
            serverErrorLayout.setVisibility(View.GONE);
            toggleLoginView(false);
        }
    }
    void showNoInternetConnectionDialog(boolean show){
        if (show) {
            // The WebView is hidden only when logged out, because that is the only time it shows
            // the login page.
            if (sharedPreferences.getString("cookies",null)==null) {
                webView.setVisibility(View.GONE);
                webView.stopLoading();
            }
                recyclerView.setVisibility(View.GONE);
            serverErrorLayout.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
        }else {
            // Going back online picks the login or list layout again from the stored cookie.
            toggleLoginView(sharedPreferences.getString("cookies",null)==null);
            noInternet.setVisibility(View.GONE);
        }

    }
    @Override
    public void onDestroy() {
        // Tears down, in reverse, what onCreate and onViewCreated set up. The WebView is detached
        // from its parent before it is destroyed.
        if (getContext()!=null)
        getContext().unregisterReceiver(networkChangeReceiver);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        if (webView!=null){
            ViewGroup viewGroup = (ViewGroup) webView.getParent();
            if (viewGroup!=null) {
                viewGroup.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The item's first visibility comes from the cookie; later changes go through toggleLoginView.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.logout_menu,menu);
        logout=menu.findItem(R.id.logout);
        showOrHideLogoutItem(sharedPreferences.getString("cookies",null)!=null);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * logout is null until the menu is built, and toggleLoginView can run before then.
     */
    void showOrHideLogoutItem(boolean show){
        if (logout!=null)
            logout.setVisible(show);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (getContext()!=null) {
            if (item.getItemId() == R.id.logout) {
                if (sharedPreferences.getString("cookies", null) != null) {
                    new MaterialAlertDialogBuilder(getContext())
                            .setTitle("Are you sure you want to logout?")
                            .setMessage("you won't be able to see and download stories if you logged out")
                            .setIcon(R.drawable.ic_exit_to_app_black_24dp)
                            .setCancelable(true)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The stored cookie is cleared only after the WebView's
                                    // cookies are gone. That write fires the listener, which shows
                                    // the login page. Removing jsLink fires it again, but with the
                                    // cookie already null it starts no fetch.
                                    CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                                        @Override
                                        public void onReceiveValue(Boolean value) {
                                            sharedPreferences.edit().putString("cookies", null).apply();
                                            sharedPreferences.edit().remove("jsLink").apply();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("No",null)
                            .show();
                } else {
                    Toast.makeText(getContext(),"you are not logged in",Toast.LENGTH_SHORT).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when it consumed the press by going back in the WebView's history; false
     * lets the activity handle it.
     */
    @Override
    public boolean onBackKeyPressed() {
        if (webView.getVisibility()==View.VISIBLE && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return false;
    }
}

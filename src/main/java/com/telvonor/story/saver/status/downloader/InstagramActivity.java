/*
 * Hosts a three-page Instagram screen with statuses, a URL page and saved items. It hides the soft
 * keyboard whenever a tab is selected. It opens on the URL page when the clipboard already yields
 * a link. The back key is first offered to one registered listener, which a page can use to handle
 * back itself. onCreate must run setAds before the activity is destroyed, because onDestroy calls
 * the ads handler without checking it for null.
 */
package com.telvonor.story.saver.status.downloader;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AdView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.telvonor.story.saver.status.downloader.Utils.NetworkUtils;
import com.telvonor.story.saver.status.downloader.Utils.TabsViewPagerAdapter;
import com.telvonor.story.saver.status.downloader.instagramUtils.InstagramSavedFragment;
import com.telvonor.story.saver.status.downloader.instagramUtils.StatusesFragment;
import com.telvonor.story.saver.status.downloader.instagramUtils.URLFragment;

public class InstagramActivity extends AppCompatActivity {

    ViewPager pager;
    TabsViewPagerAdapter tabsViewPagerAdapter;
    TabLayout tabLayout;
    MaterialToolbar toolbar;

    /**
     * Holds at most one listener. A new call to setOnBackPressedListener replaces it, and
     * onDestroy clears it.
     */
    private OnBackPressedListener onBackPressedListener;
    RelativeLayout adsLayout;
    private SharedPreferences sharedPreferences;
    private AdView adView;
    MoPubAdsHandlerBannerNdInterstitial adsHandler;

    private com.google.android.gms.ads.AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);
        sharedPreferences = getSharedPreferences(getResources().getString(R.string.sharedPrefName), Context.MODE_PRIVATE);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabLayout = findViewById(R.id.tabs);
        adsLayout = findViewById(R.id.adsView);

        pager = findViewById(R.id.viewPager);
        // adsHandler is created here, and onDestroy later depends on it being non-null.
        setAds();
        setViewPager();
    }

    /**
     * The keyboard is hidden only when a view has focus, because that view's window token is
     * needed. HIDE_NOT_ALWAYS leaves a keyboard open if the user opened it explicitly.
     */
    public void hideKeyBoard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null){
            if(getCurrentFocus()!=null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    private void setViewPager() {
        // With pan mode, the window shifts to keep the focused field visible instead of resizing
        // the pager when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // With this behaviour, only the visible page reaches the resumed state, and the off-screen
        // pages stop at started.
        tabsViewPagerAdapter = new TabsViewPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Closes a keyboard left open by a text field, such as one on the URL page, when
                // the user switches tabs.
                hideKeyBoard();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        StatusesFragment statusesFragment = new StatusesFragment();
        URLFragment urlFragment = new URLFragment();
        InstagramSavedFragment instagramSavedFragment = new InstagramSavedFragment();

        // Positions are statuses 0, URL 1 and saved 2. The clipboard check below selects index 1,
        // so reordering these calls changes which page it opens.
        tabsViewPagerAdapter.addFragment(statusesFragment, getResources().getString(R.string.instagram_statuses));
        tabsViewPagerAdapter.addFragment(urlFragment, getResources().getString(R.string.url_tab));
        tabsViewPagerAdapter.addFragment(instagramSavedFragment, "Saved");
        pager.setAdapter(tabsViewPagerAdapter);
        // A limit of 2 with three pages keeps every page alive from any position, so switching
        // tabs does not rebuild their views.
        pager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(pager);

        // Open the URL tab when the clipboard already holds a link
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard!=null){
            String clipText = NetworkUtils.getUrl(clipboard, this);
            if(clipText!=null){
                // The tabs exist only after setupWithViewPager, so this selection has to come
                // after it. Only a non-null result from getUrl switches the page.
                tabLayout.selectTab(tabLayout.getTabAt(1));
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public interface OnBackPressedListener {
        /**
         * Return true when the back press was handled. Return false to let the activity perform
         * its default back action.
         */
        boolean onBackKeyPressed();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onBackPressed() {
        // Default back runs when no listener is set or when the listener returns false.
        if (onBackPressedListener != null) {
            if (!onBackPressedListener.onBackKeyPressed())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if(mAdView!= null){
            mAdView.destroy();
        }
        // Clearing the listener stops the destroyed activity from keeping the page that registered
        // it.
        onBackPressedListener = null;
        adsHandler.destroyRequested();
        super.onDestroy();
    }

    private void setAds() {
        adsHandler = new MoPubAdsHandlerBannerNdInterstitial(this, "MainActivity");
        adsHandler.handleBannerAds2();
    }

}

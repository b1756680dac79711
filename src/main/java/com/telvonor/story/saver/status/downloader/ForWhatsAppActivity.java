/*
 * Hosts a three-page swipeable screen of images, videos and saved items, with a banner ad set up
 * before the pages. onCreate inflates the layout, makes the toolbar's navigation button close the
 * activity, opens the shared preferences file, starts the banner ad, and then builds the pager.
 * The tab strip is bound to the pager last, so the tabs follow the adapter's pages in the order
 * they were added.
 */
package com.telvonor.story.saver.status.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.telvonor.story.saver.status.downloader.Utils.SavedFragment;
import com.telvonor.story.saver.status.downloader.Utils.TabsViewPagerAdapter;
import com.telvonor.story.saver.status.downloader.WhatsAppFragments.ImageFragment;
import com.telvonor.story.saver.status.downloader.WhatsAppFragments.VideosFragment;

public class ForWhatsAppActivity extends AppCompatActivity {

    TabsViewPagerAdapter tabsViewPagerAdapter;
    MaterialToolbar toolbar;
    ViewPager pager;
    TabLayout tabLayout;
    private SharedPreferences sharedPreferences;
    MoPubAdsHandlerBannerNdInterstitial adsHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_whats_app);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The preferences file name comes from a string resource, and the other activities open
        // the same name, so all of them read one file.
        sharedPreferences = getSharedPreferences(getResources().getString(R.string.sharedPrefName), Context.MODE_PRIVATE);
        setAds();
        tabLayout = findViewById(R.id.tabs);
        pager = findViewById(R.id.viewPager);
        // setViewPager uses tabLayout and pager, so both lookups above must come before this call.
        setViewPager();
    }

    /**
     * The order of addFragment calls sets page positions: Images is 0, Videos is 1, Saved is 2.
     */
    private void setViewPager() {
        tabsViewPagerAdapter = new TabsViewPagerAdapter(getSupportFragmentManager());
        ImageFragment imageFragment = new ImageFragment(this);
        VideosFragment videosFragment = new VideosFragment(this);
        SavedFragment savedFragment = new SavedFragment();
        tabsViewPagerAdapter.addFragment(imageFragment, "Images");
        tabsViewPagerAdapter.addFragment(videosFragment, "Videos");
        tabsViewPagerAdapter.addFragment(savedFragment, "Saved");
        pager.setAdapter(tabsViewPagerAdapter);
        // setupWithViewPager builds the tabs from the adapter's pages, so it must run after
        // setAdapter.
        tabLayout.setupWithViewPager(pager);
    }
    private void setAds(){
        adsHandler = new MoPubAdsHandlerBannerNdInterstitial(this, "MainActivity");
        adsHandler.handleBannerAds3();
    }
}

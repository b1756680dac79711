/*
 * Shows a screen with a toolbar and a tab strip over a swipeable pager holding two saved-item
 * fragments, one from SavedFragment and one from InstagramSavedFragment. onCreate looks up the
 * views first, then starts the banner through the ads handler, and finally builds the pager, so
 * tabLayout and pager must be assigned before setViewPager runs. The ads handler created in setAds
 * is released again in onDestroy.
 */
package com.telvonor.story.saver.status.downloader;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.telvonor.story.saver.status.downloader.Utils.SavedFragment;
import com.telvonor.story.saver.status.downloader.Utils.TabsViewPagerAdapter;
import com.telvonor.story.saver.status.downloader.instagramUtils.InstagramSavedFragment;

public class MyFilesActivity extends AppCompatActivity {
    TabsViewPagerAdapter tabsViewPagerAdapter;
    ViewPager pager;
    TabLayout tabLayout;
    MaterialToolbar toolbar;
    MoPubAdsHandlerBannerNdInterstitial adsHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_files);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon closes this screen instead of navigating up through a
        // parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabLayout = findViewById(R.id.tabs);
        pager = findViewById(R.id.viewPager);
        setAds();
        setViewPager();
    }

    private void setViewPager() {
        // With this behaviour only the visible tab's fragment reaches the resumed state, and
        // off-screen tabs stay at most started.
        tabsViewPagerAdapter = new TabsViewPagerAdapter(getSupportFragmentManager(),FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        SavedFragment savedFragment = new SavedFragment(true);
        tabsViewPagerAdapter.addFragment(savedFragment,getString(R.string.whatsapp));
        InstagramSavedFragment instagramSavedFragment = new InstagramSavedFragment();
        tabsViewPagerAdapter.addFragment(instagramSavedFragment,getString(R.string.instagram));
        // Fragments are added before the adapter is attached, so page 0 is the SavedFragment tab
        // and page 1 the Instagram one.
        pager.setAdapter(tabsViewPagerAdapter);
        // Linking after setAdapter lets the tab strip build its tabs from the adapter's pages and
        // follow swipes.
        tabLayout.setupWithViewPager(pager);
    }

    private void setAds() {
        adsHandler = new MoPubAdsHandlerBannerNdInterstitial(this,"MainActivity");
        adsHandler.handleBannerAds3();

    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy so the handler is torn down before the activity's own
        // teardown runs.
        adsHandler.destroyRequested();
        super.onDestroy();
    }
}

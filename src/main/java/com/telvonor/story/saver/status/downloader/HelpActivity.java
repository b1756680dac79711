/*
 * Shows two help texts, one for each saver, under a toolbar whose navigation button acts as back,
 * and sets up a banner ad. Each text is a string-array resource joined into lines, so the help
 * wording lives in resources rather than in code.
 */
package com.telvonor.story.saver.status.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.AdView;

public class HelpActivity extends AppCompatActivity {

    Toolbar toolbar;

    TextView instaSteps, whatsappSteps;
    SharedPreferences sharedPreferences;
    private AdView adView;
    private com.google.android.gms.ads.AdView mAdView;
    MoPubAdsHandlerBannerNdInterstitial adsHandler;
    RelativeLayout adsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing through onBackPressed keeps the toolbar button and the system back key
                // on the same path.
                onBackPressed();
            }
        });

        instaSteps = findViewById(R.id.instagramSteps);
        whatsappSteps = findViewById(R.id.whatsappSteps);

        String[] instaArray = getResources().getStringArray(R.array.igSaverHelp);
        String[] whatsappArray = getResources().getStringArray(R.array.whatsappSaverHelp);
        // Each array item becomes one line of text, and an empty array leaves the view with empty
        // text.
        instaSteps.setText(TextUtils.join("\n", instaArray));
        whatsappSteps.setText(TextUtils.join("\n", whatsappArray));
        sharedPreferences = getSharedPreferences(getResources().getString(R.string.sharedPrefName), Context.MODE_PRIVATE);
        // The ads container is looked up before setAds runs, so it is assigned by the time the ad
        // is handled.
        adsLayout = findViewById(R.id.adsView);
        setAds();
    }
    private void setAds() {
        adsHandler = new MoPubAdsHandlerBannerNdInterstitial(this, "MainActivity");
        // This screen uses handleBannerAds, while the WhatsApp and Instagram screens use
        // handleBannerAds3 and handleBannerAds2.
        adsHandler.handleBannerAds();
    }
}

/*
 * Loads MoPub banner and interstitial ads for a caller named by a screen tag; only the tag
 * MainActivity loads anything. Each handle method asks AddCheck whether its ad is needed. If the
 * SDK is ready it loads at once; otherwise it raises that slot's pending flag and starts SDK
 * initialisation with its ad unit id. The initialisation callback marks the SDK ready, loads every
 * pending slot and clears its flag. The lifecycle methods forward pause, stop and resume to MoPub,
 * and destroyRequested releases whatever views and interstitial exist.
 */
package com.telvonor.story.saver.status.downloader;

import android.app.Activity;
import android.content.Context;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class MoPubAdsHandlerBannerNdInterstitial implements MoPubInterstitial.InterstitialAdListener{

    /**
     * Created on the first interstitial request, then reused by showInterstitial.
     */
    private MoPubInterstitial mInterstitial;
    private MoPubView moPubView,moPubView2,moPubView3;
    /**
     * Cast to Activity throughout, so callers must pass an Activity.
     */
    private Context mContext;
    private boolean interstitialLoaded = false;
    /**
     * Set after a show; the next showInterstitial call reloads instead of showing, then clears it.
     */
    private boolean interstitialAlreadyDisplayed = false;
    private String sActivity;
    /**
     * Holds the answer from the latest AddCheck query and is overwritten by each handle method.
     */
    private boolean doNotSkipAd;
    /**
     * Set in the initialisation callback; after that, handle methods load directly.
     */
    private boolean adsInitializationCompleted = false;
    /**
     * One pending flag per ad slot; each is consumed once by the initialisation callback.
     */
    private boolean loadBannerOnInitializationComplete = false, loadBannerOnInitializationComplete2 = false,loadBannerOnInitializationComplete3 = false,
    loadInterstitialOnInitializationComplete = false;
    private AddCheck adCheck;

    public MoPubAdsHandlerBannerNdInterstitial(Context mContext, String sActivity) {
        this.mContext = mContext;
        this.sActivity = sActivity;
        adCheck = new AddCheck(this.mContext);

    }

    public void handleInterstitialAds(){

        if(sActivity.equals("MainActivity")){
            doNotSkipAd = adCheck.interstitialAdRequired("MainActivity");

            if(doNotSkipAd) {
                if (adsInitializationCompleted) {
                    mInterstitial = new MoPubInterstitial((Activity) mContext, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                    mInterstitial.setInterstitialAdListener(this);
                    mInterstitial.load();
                }
                else {
                    loadInterstitialOnInitializationComplete = true;
                    // Each request made before initialisation finishes starts another
                    // initializeSdk call. Whichever callback runs first loads all slots pending at
                    // that moment.
                    initializeMoPubSDK("YOUR_INTERSTITIAL_AD_UNIT_ID");
                }

            }
        }
    }

    public void handleBannerAds(){

        if(sActivity.equals("MainActivity")){
            doNotSkipAd = adCheck.bannerAdRequired("MainActivity");

            if(doNotSkipAd) {
                    // The view is looked up before the branch, so the initialisation callback can
                    // use it later.
                    moPubView = ((Activity)mContext).findViewById(R.id.mainActivityBanner);

                    if(adsInitializationCompleted) {
                        moPubView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                        moPubView.loadAd();
                    }
                    else {
                        loadBannerOnInitializationComplete = true;
                        initializeMoPubSDK("YOUR_BANNER_AD_UNIT_ID");
                    }
            }
        }
    }
    public void handleBannerAds2(){

        if(sActivity.equals("MainActivity")){
            doNotSkipAd = adCheck.bannerAdRequired("MainActivity");

            if(doNotSkipAd) {

                moPubView2 = ((Activity)mContext).findViewById(R.id.mainActivityBanner);

                if(adsInitializationCompleted) {
                    moPubView2.setAdUnitId("YOUR_BANNER_AD_UNIT_ID_2");
                    moPubView2.loadAd();
                }
                else {
                    loadBannerOnInitializationComplete2 = true;
                    initializeMoPubSDK("YOUR_BANNER_AD_UNIT_ID_2");
                }

            }
        }
    }
    public void handleBannerAds3(){

        if(sActivity.equals("MainActivity")){
            doNotSkipAd = adCheck.bannerAdRequired("MainActivity");

            if(doNotSkipAd) {
                moPubView3 = ((Activity)mContext).findViewById(R.id.mainActivityBanner);
                if(adsInitializationCompleted) {
                    moPubView3.setAdUnitId("YOUR_BANNER_AD_UNIT_ID_3");
                    moPubView3.loadAd();
                }
                else {
                    loadBannerOnInitializationComplete3 = true;
                    initializeMoPubSDK("YOUR_BANNER_AD_UNIT_ID_3");
                }
            }
        }
    }


    /**
     * Returns true only when an ad is actually shown. Example: ready gives a show and true; the
     * next call reloads and returns false; a later call shows again once the reload is ready.
     */
    public boolean showInterstitial() {
        if(interstitialAlreadyDisplayed && AddCheck.adEnabled) {
            mInterstitial.load();
            interstitialAlreadyDisplayed = false;
            return false;
        }
        else if (sActivity.equals("MainActivity") && mInterstitial!=null && AddCheck.adEnabled){
            if (mInterstitial.isReady()) {
                mInterstitial.show();
                interstitialAlreadyDisplayed = true;
                return true;
            } else {
                return false;
            }
        }
        else{
            return false;
        }
    }

    public void destroyRequested(){
        // Each ad object is destroyed only if its handle method created it.
        if (mInterstitial != null) mInterstitial.destroy();
        if (moPubView != null) moPubView.destroy();
        if (moPubView2 != null) moPubView2.destroy();
        if (moPubView3 != null) moPubView3.destroy();
    }

    public void pauseRequested(){
        // The pause, stop and resume forwarders pass the context to MoPub as an Activity.
        MoPub.onPause((Activity)mContext);
    }

    public void stopRequested(){
        MoPub.onStop((Activity) mContext);
    }

    public void resumeRequested(){
        MoPub.onResume((Activity)mContext);
    }

    // MoPubInterstitial listener
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Recorded here, but showInterstitial asks isReady instead of reading this flag.
        interstitialLoaded = true;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {

    }

    private void initializeMoPubSDK(String adUnitId) {

        // The SDK is configured so it may not use legitimate interest as a consent basis.
        final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId)
                .withLegitimateInterestAllowed(false)
                .build();

        MoPub.initializeSdk(mContext, sdkConfiguration, initSdkListener());
    }

    private SdkInitializationListener initSdkListener(){
        // The listener refers back to this handler, so its callback updates this instance's flags
        // and views.
        return new SdkInitializationListener() {
        @Override
        public void onInitializationFinished() {
            // MoPub SDK initialized; load any ads requested before initialization finished.
            adsInitializationCompleted = true;
            if(loadInterstitialOnInitializationComplete) {
                mInterstitial = new MoPubInterstitial((Activity) mContext, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                mInterstitial.setInterstitialAdListener(MoPubAdsHandlerBannerNdInterstitial.this);
                mInterstitial.load();
                loadInterstitialOnInitializationComplete = false;
            }

            // moPubView is assigned before this flag is raised, so it is non-null here.
            if(loadBannerOnInitializationComplete) {
                moPubView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                moPubView.loadAd();
                loadBannerOnInitializationComplete = false;
            }

            if(loadBannerOnInitializationComplete2) {
                moPubView2.setAdUnitId("YOUR_BANNER_AD_UNIT_ID_2");
                moPubView2.loadAd();
                loadBannerOnInitializationComplete2 = false;
            }

            if(loadBannerOnInitializationComplete3) {
                moPubView3.setAdUnitId("YOUR_BANNER_AD_UNIT_ID_3");
                moPubView3.loadAd();
                loadBannerOnInitializationComplete3 = false;
            }

        }
        };


    }

}

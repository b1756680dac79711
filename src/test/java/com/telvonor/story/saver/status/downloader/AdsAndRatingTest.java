/*
 * Robolectric tests for the banner ad unit each screen loads and for when the rating prompt
 * appears. Storage is granted through Screens before each test. The banner test waits until MoPub
 * reports its SDK initialized, then checks each screen's banner view for its expected unit id. The
 * rating test launches the home screen five times and expects no dialog. It then moves the
 * "firstUse" time in the "twoStageRate" preferences three days back and expects the prompt on the
 * next launch.
 */
package com.telvonor.story.saver.status.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsAndRatingTest {

    @Before
    public void grant() {
        Screens.grantStorage();
    }

    private void assertBannerUnit(Activity activity, String unit) throws Exception {
        MoPubView banner = activity.findViewById(R.id.mainActivityBanner);
        // Polled rather than read once, because the test expects the unit id to be set only after
        // the SDK has finished initializing.
        Screens.waitFor(() -> unit.equals(banner.getAdUnitId()));
    }

    @Test
    public void eachScreenLoadsItsBannerOnceTheSdkIsReady() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Screens.waitFor(MoPub::isSdkInitialized);
        assertBannerUnit(main, "YOUR_BANNER_AD_UNIT_ID");
        assertBannerUnit(Robolectric.setupActivity(HelpActivity.class), "YOUR_BANNER_AD_UNIT_ID");
        // The Instagram screen uses the second unit, while the WhatsApp and My Files screens share
        // the third.
        assertBannerUnit(Robolectric.setupActivity(InstagramActivity.class), "YOUR_BANNER_AD_UNIT_ID_2");
        assertBannerUnit(Robolectric.setupActivity(ForWhatsAppActivity.class), "YOUR_BANNER_AD_UNIT_ID_3");
        assertBannerUnit(Robolectric.setupActivity(MyFilesActivity.class), "YOUR_BANNER_AD_UNIT_ID_3");
    }

    @Test
    public void ratingPromptShowsOnceItsConditionsAreMet() {
        for (int launch = 1; launch <= 5; launch++) {
            Robolectric.setupActivity(MainActivity.class);
        }
        // Five launches alone are not enough to show the prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Three days pass since the first use.
        RuntimeEnvironment.getApplication().getSharedPreferences("twoStageRate", Context.MODE_PRIVATE).edit()
                .putLong("firstUse", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        // With first use backdated by three days, this sixth launch must show the dialog titled
        // "Do you like this app?".
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like this app?", shadowOf(prompt).getTitle().toString());
    }
}

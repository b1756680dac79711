/*
 * Checks that HelpActivity renders each entry of the igSaverHelp and whatsappSaverHelp string
 * arrays on a line of its own. The Instagram text must equal its steps joined by newlines. The
 * WhatsApp text is only checked by line count, so a four-step array must show exactly four lines.
 */
package com.telvonor.story.saver.status.downloader;

import static org.junit.Assert.assertEquals;

import android.text.TextUtils;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpShowsEachStepOnItsOwnLine() {
        HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
        String[] steps = activity.getResources().getStringArray(R.array.igSaverHelp);

        assertEquals(TextUtils.join("\n", steps), ((TextView) activity.findViewById(R.id.instagramSteps)).getText().toString());
        assertEquals(activity.getResources().getStringArray(R.array.whatsappSaverHelp).length,
                ((TextView) activity.findViewById(R.id.whatsappSteps)).getText().toString().split("\n").length);
    }
}

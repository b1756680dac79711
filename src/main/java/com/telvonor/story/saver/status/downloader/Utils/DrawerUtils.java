/*
 * Wires the app's side navigation drawer for whichever activity calls it: each menu entry opens
 * one of three screens, shares a text, starts an email or opens a web page. The two-argument form
 * first marks a menu item as checked and then installs the same listener as the one-argument form.
 * Both look up R.id.navigation_view in the given activity, so its layout must already contain that
 * view when these are called.
 */
package com.telvonor.story.saver.status.downloader.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.navigation.NavigationView;
import com.telvonor.story.saver.status.downloader.HelpActivity;
import com.telvonor.story.saver.status.downloader.MainActivity;
import com.telvonor.story.saver.status.downloader.MyFilesActivity;
import com.telvonor.story.saver.status.downloader.R;

public class DrawerUtils {

    /**
     * selected_item is a menu item id, checked before the listener is attached.
     */
    public static void getDrawer(Activity activity, int selected_item) {
        NavigationView navigationView =activity.findViewById(R.id.navigation_view);
        navigationView.setCheckedItem(selected_item);
        getDrawer(activity);
    }

    public static void getDrawer(Activity activity) {
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Every handled entry returns false, which tells NavigationView not to show the
                // tapped entry as selected; only ids not listed here fall through to return true.
                switch (item.getItemId()) {
                    case R.id.nav_home:
                        // Tapping the entry for the screen already showing does nothing, so no
                        // second copy of it is started.
                        if(!(activity instanceof  MainActivity))
                        {
                            Intent intent = new Intent(activity, MainActivity.class);
                            // With CLEAR_TOP, if a MainActivity is already in the task the
                            // activities above it are finished and that one is brought forward
                            // instead of a new one being stacked.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                        return false;
                    case R.id.nav_my_files:
                        if(!(activity instanceof  MyFilesActivity))
                        {
                            Intent intent = new Intent(activity, MyFilesActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                        return false;
                    case R.id.nav_help:
                        if(!(activity instanceof  HelpActivity))
                        {
                            Intent intent = new Intent(activity, HelpActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                        return false;

                    case R.id.nav_share:
                        // Wrapped in a chooser below so the user picks the target app each time.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/*");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.shareAppText));
                        activity.startActivity(Intent.createChooser(sharingIntent, "Share App using"));
                        return false;
                    case R.id.nav_feedback:

                        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                        // The address comes from a string resource; ACTION_SENDTO with that data
                        // limits the targets to apps that handle that Uri's scheme.
                        selectorIntent.setData(Uri.parse(activity.getString(R.string.mailData)));
                        // If no app can take the Uri, a short toast is shown instead of letting
                        // the exception end the app.
                        try {
                            activity.startActivity(selectorIntent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(activity, "No email client is available", Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    case R.id.nav_privacy_policy:
                        // Opens the privacy policy page in whichever app handles web links.
                        Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW);
                        privacyPolicyIntent.setData(Uri.parse("https://www.publisher.example/privacy-policy/"));
                        activity.startActivity(privacyPolicyIntent);
                        return false;
                }
                return true;
            }
        });
    }
}

/*
 * Stand-in for the two-stage rating library (com.morsebyte.shailesh.twostagerating), which no
 * registry serves. Only the members MainActivity calls: it records the first use and each launch,
 * and shows a two-stage prompt once when the conditions are met.
 */
package com.morsebyte.shailesh.twostagerating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Records first use and counts each with() call as a launch in private preferences.
 * showIfMeetsConditions uses thresholds set beforehand (zero if unset) and shows a like-it dialog
 * only once, when whole days since first use reach installDays and launches or events reach their
 * limits. Each answer offers a store or mail link.
 */
public class TwoStageRate {

    private static final String PREFS = "twoStageRate";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private final SharedPreferences prefs;
    private int installDays, launchTimes, eventsTimes;

    private TwoStageRate(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains("firstUse"))
            prefs.edit().putLong("firstUse", System.currentTimeMillis()).apply();
    }

    /** Each call counts as one launch. */
    public static TwoStageRate with(Context context) {
        TwoStageRate rate = new TwoStageRate(context);
        rate.prefs.edit().putInt("launches", rate.prefs.getInt("launches", 0) + 1).apply();
        return rate;
    }

    public void setInstallDays(int days) {
        installDays = days;
    }

    public void setLaunchTimes(int times) {
        launchTimes = times;
    }

    public void setEventsTimes(int times) {
        eventsTimes = times;
    }

    public void showIfMeetsConditions() {
        long days = (System.currentTimeMillis() - prefs.getLong("firstUse", 0)) / DAY_MILLIS;
        boolean used = prefs.getInt("launches", 0) >= launchTimes || prefs.getInt("events", 0) >= eventsTimes;
        if (prefs.getBoolean("shown", false) || days < installDays || !used)
            return;
        prefs.edit().putBoolean("shown", true).apply();
        new AlertDialog.Builder(context)
                .setTitle("Do you like this app?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ask("Would you rate it on the store?", "market://details?id=" + context.getPackageName());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ask("Would you tell us what to improve?", "mailto:");
                    }
                })
                .show();
    }

    private void ask(String question, final String uri) {
        new AlertDialog.Builder(context)
                .setTitle(question)
                .setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
    }
}

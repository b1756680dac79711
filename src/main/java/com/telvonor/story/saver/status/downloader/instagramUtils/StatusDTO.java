/*
 * Holds one status item: a picture or video URI, a video flag, a track token and a timestamp in
 * seconds. It implements Serializable. The getters turn the stored strings into Uri objects and
 * the timestamp into relative text.
 */
package com.telvonor.story.saver.status.downloader.instagramUtils;

import android.net.Uri;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatusDTO implements Serializable {

    private String trackToken;
    private String videoUrl;
    private String statusPic;
    private boolean isVideo;
    /**
     * Seconds since the epoch, compared in getTimestamp with the current time divided by 1000.
     */
    public int timestamp;

    public String getTrackToken() {
        // When no token was set, a fixed fallback string is returned instead of null.
        if (trackToken !=null){
            return trackToken;
        }else
            return "YOUR_TRACK_TOKEN";
    }

    public void setTrackToken(String trackToken) {
        this.trackToken = trackToken;
    }

    public Uri getVideoUrl() {
        return Uri.parse(videoUrl);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Uri getStatusPicOrVideo() {
        return Uri.parse(statusPic);
    }

    public void setStatusPicOrVideo(String statusPic) {
        this.statusPic = statusPic;
    }

    public boolean getIsVideo() {
        return this.isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    /**
     * Picks the coarsest unit the age passes: up to 60 s gives seconds, above that rounded
     * minutes, above 3600 s rounded hours, and above 86401 s a "MMM d yyyy" date in the default
     * locale. For example, 90 s rounds 1.5 to 2, giving "2 minutes ago", and 5400 s gives "2 hours
     * ago". Math.abs makes a future timestamp read the same as one equally far in the past.
     */
    public String getTimestamp() {
        long now = System.currentTimeMillis() / 1000;
        long ago = Math.abs(now - timestamp);
        long diff;
        String displayTime = ago + " seconds ago";
        if (ago > 60) {
            diff = Math.round(ago / 60.0);
            displayTime = (diff > 1) ? (diff + " minutes ago") : diff + " minute ago";
            if (ago > 3600) {
                diff = Math.round(ago / 3600.0);
                displayTime = (diff > 1) ? (diff + " hours ago") : "1 hour ago";
                if (ago > 86401) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
                    Date date = new Date(timestamp * 1000L);
                    displayTime = formatter.format(date);
                }
            }
        }
        return displayTime;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}

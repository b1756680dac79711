/*
 * Holds one user's name, id, profile picture address, ranked position and a timestamp in Unix
 * seconds. It is Serializable, so the story screen can read it back with getSerializableExtra. The
 * picture is stored as a string and parsed into a Uri when read.
 */
package com.telvonor.story.saver.status.downloader.instagramUtils;

import android.net.Uri;

import java.io.Serializable;

public class UserDTO implements Serializable {
    private String username;
    public String profilePic;
    public long timestamp;
    private String userId;
    private int ranked_position;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Uri getProfilePic() {
        return Uri.parse(profilePic);
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    String getTimestamp() {
        // Gives the seconds between now and timestamp, made positive so a future time reads like a
        // past one. Example: 90 becomes round(1.5)=2, "2 minutes ago". 5400 becomes round(1.5)=2,
        // "2 hours ago". Exactly 60 stays "60 seconds ago".
        long differenceTime = Math.abs((System.currentTimeMillis() / 1000) - timestamp);
        String displayTime = differenceTime + " seconds ago";
        if (differenceTime > 60) {
            long minutes = Math.round(differenceTime / 60.0);
            displayTime = minutes > 1 ? minutes + " minutes ago" : minutes + " minute ago";
            if (differenceTime > 3600) {
                long hours = Math.round(differenceTime / 3600.0);
                displayTime = hours > 1 ? hours + " hours ago" : "1 hour ago";
            }
        }
        return displayTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRanked_position() {
        return ranked_position;
    }

    public void setRanked_position(int ranked_position) {
        this.ranked_position = ranked_position;
    }
}

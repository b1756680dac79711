/*
 * Shows the media Uri from the launching intent either in a VideoView with playback controls or in
 * a Fresco SimpleDraweeView, depending on the "videoView" extra. When "alreadySaved" is false, a
 * Save button appears; tapping it disables the button and starts saveMedia, which writes the item
 * into a per-source folder under external storage. On success the task raises a shared-preferences
 * flag chosen by isInsta and hides the button. On failure it re-enables the button, and a toast
 * reports either outcome. mediaUri and isInsta are set once in onCreate and read later by the
 * background task.
 */
package com.telvonor.story.saver.status.downloader.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.button.MaterialButton;
import com.telvonor.story.saver.status.downloader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the image, or plays the video, named by the current_media_path extra. An item that is not
 * yet saved can be saved: a WhatsApp status is copied and an Instagram item ("isInsta") is
 * downloaded into the app folder, keeping its own file name.
 */
public class FullScreenActivity extends AppCompatActivity {

    /**
     * Serves as the copy source (its path) or the download URL, and its last path segment becomes
     * the saved file's name.
     */
    private Uri mediaUri;
    /**
     * Decides three things: download versus local copy, the Instagram or WhatsApp subfolder, and
     * which preference flag is raised after a save.
     */
    private boolean isInsta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen);

        mediaUri = getIntent().getParcelableExtra(getString(R.string.current_media_path));
        isInsta = getIntent().getBooleanExtra("isInsta", false);

        // A missing extra counts as false, so the image branch runs and the VideoView keeps the
        // visibility its layout gives it.
        if (getIntent().getBooleanExtra("videoView", false)) {
            VideoView videoView = findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            findViewById(R.id.imageView).setVisibility(View.GONE);
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(mediaUri);
            videoView.start();
        } else {
            ((SimpleDraweeView) findViewById(R.id.imageView)).setImageURI(mediaUri);
        }

        MaterialButton save = findViewById(R.id.save);
        if (!getIntent().getBooleanExtra("alreadySaved", false)) {
            save.setVisibility(View.VISIBLE);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling first stops a second tap from starting a parallel save to the same
                    // target; onPostExecute later either hides the button or re-enables it.
                    v.setEnabled(false);
                    new saveMedia().execute();
                }
            });
        }
    }

    /**
     * Copies or downloads off the main thread, then raises the flag that the matching Saved tab
     * listens to.
     */
    private class saveMedia extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + getString(R.string.folderName) + "/" + (isInsta ? "Instagram" : "WhatsApp"));
            // isDirectory is checked first because mkdirs returns false when the folder already
            // exists, and that would otherwise abort every save after the first.
            if (!folder.isDirectory() && !folder.mkdirs())
                return false;
            // The target keeps the source's last path segment, so saving another item with the
            // same name writes over the earlier file.
            File target = new File(folder, mediaUri.getLastPathSegment());

            // Instagram items return DownloadVideo's result as is and never reach the file copy
            // below.
            if (isInsta)
                return new NetworkUtils(FullScreenActivity.this).DownloadVideo(target, mediaUri);

            // The Uri's path is opened as a plain file; try-with-resources closes both streams
            // even when the copy throws.
            try (InputStream in = new FileInputStream(mediaUri.getPath());
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read reports end of stream; for example, a
                // 20,000-byte file takes reads of 8192, 8192 and 3616 bytes.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Removes a partly written file so a failed copy leaves nothing behind in the
                // saved folder.
                target.delete();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            if (saved) {
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.sharedPrefName), Context.MODE_PRIVATE);
                // Only the key for this item's source is set, so only the matching list is told to
                // refresh; apply writes the change asynchronously.
                sharedPreferences.edit().putBoolean(getString(isInsta ? R.string.sharedPrefIsInstaFilesUpdates
                        : R.string.sharedPrefIsWhatsAppFilesUpdates), true).apply();
                findViewById(R.id.save).setVisibility(View.GONE);
            } else {
                findViewById(R.id.save).setEnabled(true);
            }
            Toast.makeText(FullScreenActivity.this, saved ? R.string.saved : R.string.save_failed, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Static helpers the Robolectric tests share for storage permission, test files, fragments and
 * their grids, taps and waiting; grid, tap and waitFor idle the main looper so posted work runs
 * before the caller asserts.
 */
package com.telvonor.story.saver.status.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Test helpers: files on external storage, a fragment's grid, and waiting for background work. */
final class Screens {

    private Screens() {
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Creates the folder and any parents, then writes the file name's bytes as content, so "a.jpg"
     * becomes a 5-byte file; an existing file is overwritten.
     */
    static File putFile(String folder, String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return (T) fragment;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView grid(Fragment fragment, int id) {
        ShadowLooper.idleMainLooper();
        return fragment.getView().findViewById(id);
    }

    /** Taps, or long presses, the grid's item as a user would. */
    static void tap(RecyclerView grid, int position, boolean longPress) {
        // Laying out at 1000 by 2000 creates the view holders that
        // findViewHolderForAdapterPosition needs; an item outside that area has no holder.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        if (longPress)
            grid.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        else
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of a 50 ms sleep and a 50 ms looper advance, about 10 seconds, then one
        // last check before failing.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        if (!condition.call())
            throw new AssertionError("timed out");
    }
}

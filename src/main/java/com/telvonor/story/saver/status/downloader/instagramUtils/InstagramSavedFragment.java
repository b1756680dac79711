/*
 * Lists saved images and videos from a subfolder of the app's external-storage folder in a
 * four-column grid, and lets the user select items by long press and delete them after a
 * confirmation dialog. The file list is read from disk in onCreate, and again whenever a
 * shared-preferences flag flips to true. Each refresh rescans the folder, pushes the result into
 * the adapter, clears the flag and toggles the empty-state message. onCreate must build the
 * preferences, listener and adapter before onViewCreated registers the listener and attaches the
 * adapter, and onDestroy unregisters it. Ads are loaded when the view is created, and an
 * interstitial is shown after each confirmed deletion.
 */
package com.telvonor.story.saver.status.downloader.instagramUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.telvonor.story.saver.status.downloader.MoPubAdsHandlerBannerNdInterstitial;
import com.telvonor.story.saver.status.downloader.R;
import com.telvonor.story.saver.status.downloader.Utils.DataAdapter;
import com.telvonor.story.saver.status.downloader.Utils.FullScreenActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class InstagramSavedFragment extends Fragment  {
    private RecyclerView recyclerView;
    private DataAdapter dataAdapter;
    private ArrayList<Uri> files;
    private TextView message;
    private SharedPreferences.OnSharedPreferenceChangeListener savedAnythingListener;
    private SharedPreferences sharedPreferences;
    /**
     * Cleared while the delete dialog is open so that a second delete tap does not open another
     * dialog; both dialog buttons set it back.
     */
    boolean deleteClickable=true;

    private MoPubAdsHandlerBannerNdInterstitial adsHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved, container, false);

    }
    /**
     * Does nothing when anyChanges is false, which is the value the listener passes when the flag
     * reset below notifies it again.
     */
    private void updateDataAdapter(boolean anyChanges) {
        if (anyChanges) {
            dataAdapter.updateFiles(getFileNames());
            // Clearing the flag lets a later write of true register as a change and reach the
            // listener.
            sharedPreferences.edit().putBoolean(getString(R.string.sharedPrefIsInstaFilesUpdates), false).apply();
            if (message != null) { // update empty text
                if (dataAdapter.getItemCount() > 0) {
                    message.setVisibility(View.GONE);
                } else {
                    message.setVisibility(View.VISIBLE);
                    message.setTextColor(Color.WHITE);
                    message.setText(R.string.insta_saved_whats_app);
                    message.setGravity(Gravity.CENTER);
                }
            }
        }
    }
    private ArrayList<Uri> getFileNames() {
        ArrayList<Uri> files = new ArrayList<>();
        final String rootPath =
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources()
                        .getString(R.string.folderName);

        File instaDirectory = new File(rootPath + "/" + "Instagram");
        File[] listFile = instaDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name.endsWith(".mp4") ||
                        name.endsWith(".jpg") ||
                        name.endsWith(".png"));
            }
        });
        if (listFile != null && listFile.length > 0) {
            for (File file : listFile) {
                files.add(Uri.parse("file://" + file.getAbsolutePath()));
            }
        }
        return files;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        message = view.findViewById(R.id.message);
        // Scans the folder again, separately from the list the adapter was built with in onCreate.
        if (getFileNames().size()>0){
            message.setVisibility(View.GONE);
        }else {
            message.setTextColor(Color.WHITE);
            message.setText(R.string.insta_saved_whats_app);
            message.setGravity(Gravity.CENTER);
        }

        // Relies on onCreate having created both the preferences and the listener, which happens
        // only when a context was available there.
        sharedPreferences.registerOnSharedPreferenceChangeListener(savedAnythingListener);

        recyclerView = view.findViewById(R.id.listItems);
        // Four columns, scrolling vertically.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(dataAdapter);
        setAds();
    }


    @Override
    public void onDestroy() {
        // Pairs with the registration in onViewCreated.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(savedAnythingListener);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The adapter is given this list; later refreshes replace its contents through
        // updateDataAdapter rather than through this field.
        files = getFileNames();
        Context context = getContext();
        if (context != null) {
            sharedPreferences= context.getSharedPreferences(getString(R.string.sharedPrefName), Context.MODE_PRIVATE);

            savedAnythingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences1, String key) {
                    // isAdded guards getString and the view updates against a callback that
                    // arrives after the fragment is detached. Only the flag key is handled, and
                    // its new value decides whether to rescan.
                    if (isAdded() && key.equals(getString(R.string.sharedPrefIsInstaFilesUpdates))) {
                        updateDataAdapter(sharedPreferences1.getBoolean(key, false));
                    }
                }
            };
            // Reset at creation for the same reason as in updateDataAdapter, so the first write of
            // true afterwards is seen as a change.
            sharedPreferences.edit().putBoolean(getString(R.string.sharedPrefIsInstaFilesUpdates), false).apply();
            dataAdapter = new DataAdapter(context, files);
            dataAdapter.setClickListener(new DataAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // While any item is selected, a tap toggles that item instead of opening it,
                    // so selection mode lasts until the selection is empty.
                    if (dataAdapter.hasSelection()) {
                        dataAdapter.toggleSelection(position);
                    } else {
                        Intent intent = new Intent(getContext(), FullScreenActivity.class);
                        intent.putExtra(getResources().getString(R.string.current_media_path), dataAdapter.getFileName(position));
                        // The viewer is told the file is already saved; videoView is added only
                        // when the URI string ends in .mp4.
                        intent.putExtra("alreadySaved", true);

                        String url = String.valueOf(dataAdapter.getFileName(position));
                        if (url.endsWith(".mp4")) {
                            intent.putExtra("videoView", true);
                        }
                        intent.putExtra("isInsta",true);
                        startActivity(intent);
                    }

                    // Runs after either branch so the select-all item shows exactly when a
                    // selection exists.
                    showOrHideSelectionItem();
                }

                @Override
                public boolean onItemLongClick(View view, int position) {
                    // A long press always toggles, which is how selection mode starts from an
                    // empty selection.
                    dataAdapter.toggleSelection(position);
                    showOrHideSelectionItem();
                    return false;
                }
            });
        }
        super.onCreate(savedInstanceState);
    }

    MenuItem selectOrDeselect;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only into an empty menu, so the items are not added a second time.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.selection_menu_instagram, menu);
        }
        selectOrDeselect = menu.findItem(R.id.selection_insta);


        showOrHideSelectionItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The select/deselect item is visible only while the adapter reports a selection. Nothing
     * happens before the menu or the adapter exists.
     */
    void showOrHideSelectionItem() {
        if (selectOrDeselect != null && dataAdapter != null) {
            selectOrDeselect.setVisible(dataAdapter.hasSelection());
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {

        if (item.getItemId() == R.id.selection_insta) {
            if (dataAdapter != null) {
                // With everything selected, the item clears the selection; with a partial
                // selection it selects the rest; with no selection it does nothing.
                if (dataAdapter.isAllItemsSelected()) {
                    dataAdapter.deselectAll();
                    showOrHideSelectionItem();
                } else if (dataAdapter.hasSelection()) {
                    dataAdapter.selectAll();

                }
            }
        } else if (item.getItemId() == R.id.delete_insta && deleteClickable){
            if (dataAdapter != null && dataAdapter.hasSelection()) {
                deleteClickable=false;
                Context context = getContext();

                if (context != null) {
                    String message;
                    String subString;
                    // For example, three selected items give "3 Items will be deleted", and one
                    // gives "1 Item will be deleted".
                    if (dataAdapter.getCountSelected() > 1) {
                        subString=" Items will be deleted";
                    } else {
                        subString=" Item will be deleted";
                    }
                    message = dataAdapter.getCountSelected() + subString ;
                    new MaterialAlertDialogBuilder(context)
                            .setCancelable(false)
                            .setTitle("Are you sure?")
                            .setMessage(message)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes by path for each selected position. Failures are
                                    // only logged, and the adapter keeps the old list until the
                                    // rescan below.
                                    for (Integer integer : dataAdapter.getSelection()) {
                                        File file = new File(dataAdapter.getFileNameWithoutUri(integer));
                                        if (file.delete()) {
                                            Log.i("DELETE", dataAdapter.getFileNameWithoutUri(integer) + " deleted successfully");
                                        } else {
                                            Log.i("DELETE", dataAdapter.getFileNameWithoutUri(integer) + " error in deletion ");

                                        }
                                    }
                                    showInterstitialAd();
                                    deleteClickable=true;
                                    // The selection is cleared and the menu item hidden before
                                    // updateDataAdapter(true) rescans the folder and updates the
                                    // empty message.
                                    dataAdapter.deselectAll();
                                    showOrHideSelectionItem();
                                    updateDataAdapter(true);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel deletes nothing but still clears the selection.
                                    deleteClickable=true;
                                    dataAdapter.deselectAll();
                                    showOrHideSelectionItem();
                                }
                            }).show();
                }
            }
            else Toast.makeText(getContext(), "please select images/videos",Toast.LENGTH_SHORT).show();
        }

        // Always defers to the superclass and returns its result, even for the items handled here.
        return super.onOptionsItemSelected(item);
    }

    public void setAds(){

        // A new handler is created on each onViewCreated, replacing any earlier one.
        adsHandler = new MoPubAdsHandlerBannerNdInterstitial(getContext(),"MainActivity");
        adsHandler.handleInterstitialAds();
    }
    void showInterstitialAd(){
        // Any exception from showing the ad is ignored, so the delete flow still resets its state
        // afterwards.
        try{
            Log.i("interstitial","yesinstasave");
            adsHandler.showInterstitial();
        }
        catch (Exception e){

        }

    }
}

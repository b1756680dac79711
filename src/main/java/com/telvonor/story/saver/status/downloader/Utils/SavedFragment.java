/*
 * Shows the media files saved under the app's folder on external storage in a four-column grid,
 * and lets the user open, multi-select and delete them. onCreate lists the files once, builds the
 * DataAdapter and registers a preference listener. Writing true under the
 * sharedPrefIsWhatsAppFilesUpdates key makes the listener reload the list from storage and reset
 * the key. A tap opens FullScreenActivity unless a selection exists, a long press toggles
 * selection, and deleting asks for confirmation, removes the files, shows an interstitial ad and
 * reloads.
 */
package com.telvonor.story.saver.status.downloader.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.telvonor.story.saver.status.downloader.MoPubAdsHandlerBannerNdInterstitial;
import com.telvonor.story.saver.status.downloader.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class SavedFragment extends Fragment {

    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private DataAdapter dataAdapter;
    private SharedPreferences.OnSharedPreferenceChangeListener savedAnythingListener;
    /**
     * The initial list from onCreate, handed to the adapter. Later reloads go straight to
     * dataAdapter.updateFiles and never reassign this field.
     */
    private ArrayList<Uri> files;
    private Context context;
    MoPubAdsHandlerBannerNdInterstitial adsHandler;

    /**
     * Saved and restored through the instance-state bundle, because a recreated fragment is built
     * with the no-argument constructor, which leaves this false.
     */
    private boolean isMyFilesActivity;

    public SavedFragment() {
    }

    public SavedFragment(boolean isMyFilesActivity) {
        this.isMyFilesActivity = isMyFilesActivity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("isMyFilesActivity", isMyFilesActivity);
        super.onSaveInstanceState(outState);
    }

    //here, updateFiles:TRUE means we have to update list of files saved on Storage
    private void updateDataAdapter(boolean updateFiles) {
        // Reloads from storage, then writes the flag back to false. That write fires the listener
        // again with false, which does nothing, so the reload does not repeat.
        if (updateFiles) {
            dataAdapter.updateFiles(getFileNames());
            sharedPreferences.edit().putBoolean(getString(R.string.sharedPrefIsWhatsAppFilesUpdates), false).apply();
        }
    }

    private ArrayList<Uri> getFileNames() {

        ArrayList<Uri> files = new ArrayList<>();

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.folderName);
        File[] filesList;

        // only saved videos and images
        filesList = new File(path + "/WhatsApp").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {

                // The suffix check is case sensitive, so "a.JPG" is left out.
                return name.endsWith(".mp4") || name.endsWith(".jpg") || name.endsWith(".png");
            }
        });

        if (filesList != null) {
            if (filesList.length > 0) {
                for (File value : filesList) {
                    files.add(Uri.parse("file://" + value.getAbsolutePath()));
                }
            }
        }


        return files;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        (view.findViewById(R.id.message)).setVisibility(View.VISIBLE);

        // white message text when shown in MyFilesActivity
        if (isMyFilesActivity)
            ((TextView) view.findViewById(R.id.message)).setTextColor(Color.WHITE);

        recyclerView = view.findViewById(R.id.listItems);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(dataAdapter);
        // Builds the ads handler that showInterstitialAd uses after a deletion.
        setInterstitialAd();


    }

    @Override
    public void onDetach() {

        // Undoes the registration made in onCreate; sharedPreferences stays null when onCreate had
        // no activity.
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(savedAnythingListener);
        }
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            isMyFilesActivity = savedInstanceState.getBoolean("isMyFilesActivity", false);
        }

        // If getActivity() is null below, the adapter stays null and the RecyclerView
        // gets none.
        files = getFileNames();

        if (getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences(getString(R.string.sharedPrefName), Context.MODE_PRIVATE);
            savedAnythingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                    if (key.equals(getString(R.string.sharedPrefIsWhatsAppFilesUpdates))) {
                        updateDataAdapter(sharedPreferences.getBoolean(key, false));
                    }
                }
            };
            // The flag is reset before the listener is registered. SharedPreferences notifies
            // listeners only when a stored value actually changes, so clearing a stale true here
            // lets the next true write trigger a reload.
            sharedPreferences.edit().putBoolean(getString(R.string.sharedPrefIsWhatsAppFilesUpdates), false).apply();
            sharedPreferences.registerOnSharedPreferenceChangeListener(savedAnythingListener);

            dataAdapter = new DataAdapter(getContext(), files);
            dataAdapter.setClickListener(new DataAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // While anything is selected, a tap adds or removes that item instead of
                    // opening it.
                    if (dataAdapter.hasSelection()) {
                        dataAdapter.toggleSelection(position);
                    } else {
                        Intent intent = new Intent(getContext(), FullScreenActivity.class);
                        intent.putExtra(getResources().getString(R.string.current_media_path), dataAdapter.getFileName(position));
                        intent.putExtra("alreadySaved", true);
                        // Only .mp4 paths open in video mode; every other file is shown as an
                        // image.
                        if (String.valueOf(dataAdapter.getFileName(position)).endsWith(".mp4"))
                            intent.putExtra("videoView", true);
                        intent.putExtra("isInsta", false);
                        startActivity(intent);
                    }

                    showOrHideSelectionItem();

                }

                @Override
                public boolean onItemLongClick(View view, int position) {

                    dataAdapter.toggleSelection(position);
                    showOrHideSelectionItem();
                    return false;
                }

            });
        }
        super.onCreate(savedInstanceState);
    }

    //selection menu in action bar
    MenuItem selectOrDeselect;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        inflater.inflate(R.menu.selection_menu_whatsapp, menu);
        selectOrDeselect = menu.findItem(R.id.selection_whatsapp);
        // The menu is created after onCreate, so the item's visibility is set here from the
        // current selection.
        showOrHideSelectionItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    void showOrHideSelectionItem() {
        // Either can be null: the menu item until onCreateOptionsMenu runs, and the adapter when
        // onCreate had no activity.
        if (selectOrDeselect != null && dataAdapter != null)
            selectOrDeselect.setVisible(dataAdapter.hasSelection());
    }

    /**
     * Set to false while the confirmation dialog is open so a second tap cannot open another one.
     * Both dialog buttons set it back to true.
     */
    boolean deleteClickable = true;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.selection_whatsapp) {
            if (dataAdapter != null) {
                // With every item selected, the action clears the selection; with a partial
                // selection it selects all; with no selection it does nothing.
                if (dataAdapter.isAllItemsSelected()) {
                    dataAdapter.deselectAll();
                    showOrHideSelectionItem();
                } else if (dataAdapter.hasSelection()) {
                    dataAdapter.selectAll();
                }
            }
        } else if (item.getItemId() == R.id.delete_whatsapp) {
            if (deleteClickable) {

                if (dataAdapter != null && dataAdapter.hasSelection()) {
                    deleteClickable = false;
                    if (getContext() != null) {
                        String message;
                        // Picks singular or plural wording: a count of 3 gives "3 Items will be
                        // deleted", and 1 gives "1 Item will be deleted".
                        if (dataAdapter.getCountSelected() > 1) {
                            message = dataAdapter.getCountSelected() + " Items will be deleted";
                        } else message = dataAdapter.getCountSelected() + " Item will be deleted";

                        // The dialog is not cancelable, so it closes only through its two buttons,
                        // and each of them restores deleteClickable.
                        new MaterialAlertDialogBuilder(getContext())
                                .setCancelable(false)
                                .setTitle("Are you sure?")
                                .setMessage(message)
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        for (Integer integer : dataAdapter.getSelection()) {


                                            // Each selected position is turned into a plain file
                                            // path through the adapter and deleted. A failed
                                            // delete is only logged, and the loop goes on.
                                            if (new File(dataAdapter.getFileNameWithoutUri(integer)).delete()) {
                                                Log.i("DELETE", dataAdapter.getFileNameWithoutUri(integer) + " deleted successfully");
                                            } else {
                                                Log.i("DELETE", dataAdapter.getFileNameWithoutUri(integer) + " error in deletion ");

                                            }
                                        }
                                        showInterstitialAd();
                                        deleteClickable = true;
                                        dataAdapter.deselectAll();
                                        showOrHideSelectionItem();
                                        // Rereads the folder so the grid no longer shows the
                                        // deleted files.
                                        updateDataAdapter(true);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        deleteClickable = true;
                                        dataAdapter.deselectAll();
                                        showOrHideSelectionItem();
                                    }
                                }).show();
                    }


                } else
                    Toast.makeText(getContext(), "please select images/videos", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);

    }

    public void setInterstitialAd() {
        adsHandler = new MoPubAdsHandlerBannerNdInterstitial(getContext(), "MainActivity");
        adsHandler.handleInterstitialAds();
    }

    void showInterstitialAd() {
        try {
            Log.i("interstitial", "yessavedf");
            // Any exception here, including one from a handler that was never built, is ignored,
            // so the delete flow carries on after it.
            adsHandler.showInterstitial();
        } catch (Exception e) {
        }
    }


}

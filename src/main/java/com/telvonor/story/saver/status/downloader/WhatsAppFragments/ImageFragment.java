/*
 * Shows status images found on external storage in a four-column grid and opens a tapped one full
 * screen. onCreate gathers file URIs from the WhatsApp and GBWhatsApp .Statuses folders and builds
 * the adapter, and onViewCreated attaches that adapter to the list. The folders are therefore read
 * once per fragment creation and not rescanned. A tap toggles selection when the adapter already
 * has one; otherwise it starts FullScreenActivity with that file's path.
 */
package com.telvonor.story.saver.status.downloader.WhatsAppFragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvonor.story.saver.status.downloader.R;
import com.telvonor.story.saver.status.downloader.Utils.DataAdapter;
import com.telvonor.story.saver.status.downloader.Utils.FullScreenActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ImageFragment extends Fragment
{
    private RecyclerView recyclerView;
    private DataAdapter dataAdapter;
    private Context context;
    private ArrayList<Uri> imageFiles;

    public ImageFragment()
    {

    }

    public ImageFragment(Context context)
    {

        this.context=context;
    }

    public static ImageFragment newInstance()
    {
        return new ImageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The scan runs before any view exists, so the list is filled by the time onViewCreated
        // attaches the adapter.
        imageFiles = getFileNames();

        // The adapter is created only while the fragment is attached to an activity; otherwise
        // dataAdapter stays null.
        if(getActivity() != null) {
            dataAdapter = new DataAdapter(getContext(),imageFiles);
            dataAdapter.setClickListener(new DataAdapter.ItemClickListener()
            {
                @Override
                public void onItemClick(View view, int position)
                {
                    // Once any item is selected, taps grow or shrink the selection instead of
                    // opening the viewer.
                    if(dataAdapter.hasSelection())
                    {
                        dataAdapter.toggleSelection(position);
                    }
                    else
                    {
                        Intent intent=new Intent(getContext(),FullScreenActivity.class);
                        intent.putExtra(getResources().getString(R.string.current_media_path),dataAdapter.getFileName(position));
                        // Unlike VideosFragment, no videoView extra is added; only isNotSaved=true
                        // goes with the path.
                        intent.putExtra("isNotSaved",true);
                        startActivity(intent);
                    }
                }

                @Override
                public boolean onItemLongClick(View view, int position)
                {
                    // Returning false leaves long presses unhandled by this listener.
                    return false;
                }
            });
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * WhatsApp files come first, then GBWhatsApp files, each in whatever order listFiles returns,
     * which java.io.File does not specify. The suffix test is case-sensitive, so a.JPG is skipped.
     */
    private ArrayList<Uri> getFileNames()
    {
        ArrayList<Uri> imageList = new ArrayList<>();

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses";
        File directory = new File(path);
        File[] allFiles = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg");
            }
        });

        String pathGB = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses";
        File directoryGB = new File(pathGB);
        File[] allFilesGB = directoryGB.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg");
            }
        });

        // listFiles returns null when a folder is missing or unreadable, so a device with only one
        // of the two apps still lists that app's files.
        if (allFiles != null && allFiles.length > 0) {
            for (File file : allFiles) {
                imageList.add(Uri.parse("file://" + file.getAbsolutePath()));
            }
        }

        if (allFilesGB != null && allFilesGB.length > 0) {
            for (File file : allFilesGB) {
                imageList.add(Uri.parse("file://" + file.getAbsolutePath()));
            }
        }

        return imageList;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.listItems);
        // Four spans, vertical scrolling, not reversed.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4,GridLayoutManager.VERTICAL,false));
        recyclerView.setAdapter(dataAdapter);
    }
}

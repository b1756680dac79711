/*
 * Feeds a RecyclerView grid from one of two sources, a list of file Uris or a list of StatusDTO
 * entries, chosen by which constructor is used, and tracks which positions the user has selected.
 * Each bound cell shows the image, a video badge and, for selected positions, a tick and a dark
 * foreground overlay. Selection is kept only as a set of positions, so the selection methods
 * change that set and then ask RecyclerView to rebind the affected cells. Clicks and long clicks
 * go to a listener set through setClickListener.
 */
package com.telvonor.story.saver.status.downloader.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telvonor.story.saver.status.downloader.R;
import com.telvonor.story.saver.status.downloader.instagramUtils.StatusDTO;

import java.util.ArrayList;
import java.util.HashSet;

public class DataAdapter extends RecyclerView.Adapter<DataAdapter.ViewHolder> {

    /**
     * Each constructor sets only one of these two lists; binding, counting and the lookups branch
     * on fileNames first and fall back to the StatusDTO list.
     */
    private ArrayList<Uri> fileNames = null;
    private ArrayList<StatusDTO> statusDTOArrayList = null;
    private ItemClickListener mClickListener;
    /**
     * Holds adapter positions rather than items, so a selection stays tied to indices if the list
     * contents change.
     */
    private HashSet<Integer> mSelectedIndices;
    private Context context;

    /**
     * The context argument is not kept; only the Uri list and a fresh empty selection are stored.
     */
    public DataAdapter(Context context, ArrayList<Uri> fileNames) {
        this.fileNames = fileNames;
        mSelectedIndices = new HashSet<>();
    }
    public DataAdapter(ArrayList<StatusDTO> statusArrayList) {
        this.statusDTOArrayList = statusArrayList;
        mSelectedIndices = new HashSet<>();
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataAdapter.ViewHolder holder, int position) {
        if(fileNames!=null) {
            holder.itemImage.setImageURI(fileNames.get(position));
            if(isVideo(position))holder.videoIndicator.setVisibility(View.VISIBLE);
            else holder.videoIndicator.setVisibility(View.GONE);
        }
        else if(statusDTOArrayList !=null) {
            holder.itemImage.setImageURI(statusDTOArrayList.get(position).getStatusPicOrVideo());
            if(IGisVideo(position))holder.videoIndicator.setVisibility(View.VISIBLE);
            else holder.videoIndicator.setVisibility(View.GONE);
        }
        // A null foreground clears any overlay left from an earlier binding of a recycled holder,
        // so unselected cells show no shade.
        ColorDrawable cd = null;
        if (mSelectedIndices.contains(position)) {
            cd=new ColorDrawable(Color.parseColor("#B3000000"));
            holder.tick.setVisibility(View.VISIBLE);
        }
        else{
            holder.tick.setVisibility(View.INVISIBLE);
        }
        holder.itemSquare.setForeground(cd);
    }

    @Override
    public int getItemCount() {
             // Uses the StatusDTO list whenever fileNames is null.
             if(fileNames!=null)   return fileNames.size();
             else return statusDTOArrayList.size();
    }

    public void toggleSelection(int pos) {
        if (mSelectedIndices.contains(pos)) {
            mSelectedIndices.remove(pos);
        } else {
            mSelectedIndices.add(pos);
        }
        // Rebinds just this one cell so its tick and overlay match the new state.
        notifyItemChanged(pos);
    }
    public boolean hasSelection() {
        return mSelectedIndices.size() > 0;
    }
    public boolean isAllItemsSelected(){
        // Compares counts only: with 5 items and positions 0 to 4 selected this is true.
        return mSelectedIndices.size() == getItemCount();
    }

    /**
     * Empties the list held before, then adopts the passed list itself and rebinds every cell.
     */
    public void updateFiles(ArrayList<Uri> fileNames) {
        this.fileNames.clear();
        this.fileNames = fileNames;
        notifyDataSetChanged();
    }
    public void select(int position, boolean value) {
        if (value) {
            mSelectedIndices.add(position);
        } else {
            mSelectedIndices.remove(position);
        }
        notifyItemChanged(position);
    }
    /**
     * Both ends are inclusive, so start 2 and end 4 touches positions 2, 3 and 4 and refreshes 4 -
     * 2 + 1 = 3 items.
     */
    public void selectRange(int start, int end, boolean value) {
        for (int i = start; i <= end; i++) {
            if (value) {
                mSelectedIndices.add(i);
            } else {
                mSelectedIndices.remove(i);
            }
        }
        notifyItemRangeChanged(start, end - start + 1);
    }

    public void deselectAll() {
        mSelectedIndices.clear();
        notifyDataSetChanged();
    }
    public void selectAll() {
        for(int i=0; i< getItemCount(); i++) {
            mSelectedIndices.add(i);
        }
        notifyDataSetChanged();
    }
    public int getCountSelected() {
        return mSelectedIndices.size();
    }
    /**
     * Returns the live set, so a caller that changes it alters the adapter's selection without any
     * refresh.
     */
    public HashSet<Integer> getSelection() {
        return mSelectedIndices;
    }

    /**
     * Decides by the Uri's string form ending in ".mp4", and reads the Uri list, so it applies
     * only to an adapter built from Uris.
     */
    public boolean isVideo(int pos) {
            String name =  String.valueOf(getFileName(pos));
            return name.endsWith(".mp4");
    }
    public class ViewHolder extends RecyclerView.ViewHolder  {
        SimpleDraweeView itemImage;
        TextView itemText;
        ImageView tick;
        RectangleView itemSquare;
        RelativeLayout videoIndicator;

        public ViewHolder(View itemView) {
            super(itemView);
            itemImage = itemView.findViewById(R.id.imageView);
            tick = itemView.findViewById(R.id.tick);
            itemSquare = itemView.findViewById(R.id.itemSquare);
            videoIndicator = itemView.findViewById(R.id.videoIndicator);
            // getAdapterPosition is read at click time, so the listener gets the cell's current
            // position even after items move.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null)
                        mClickListener.onItemClick(itemView, getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Without a listener the long click is reported as not consumed.
                    if (mClickListener != null)
                        return mClickListener.onItemLongClick(itemView, getAdapterPosition());
                    return false;
                }
            });
        }
    }

    // Drops the leading "file://" scheme from the uri string
    public String getFileNameWithoutUri(int position) {
        String uriStr = String.valueOf(getFileName(position));
        return uriStr.substring(7);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
        boolean onItemLongClick(View view, int position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
    public Uri getFileName(int id) {
        return fileNames.get(id);
    }
    public StatusDTO getStatus(int id) {
        return statusDTOArrayList.get(id);
    }

    /**
     * Reads the flag carried by the StatusDTO instead of looking at a file name.
     */
    public boolean IGisVideo(int position) {
        return statusDTOArrayList.get(position).getIsVideo();
    }
}

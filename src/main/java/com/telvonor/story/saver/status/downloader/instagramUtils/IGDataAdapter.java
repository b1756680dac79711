/*
 * Shows a list of users in a RecyclerView, one inflated row per UserDTO, with the profile image,
 * username and timestamp text filled in on bind. Each row's ViewHolder forwards taps and long
 * presses, with the row's adapter position, to a single optional ItemClickListener set through
 * setClickListener. With no listener set, taps do nothing and long presses are not consumed.
 * Callers map a reported position back to data through getClickedId or getUserDTO, which read the
 * same list the adapter displays.
 */
package com.telvonor.story.saver.status.downloader.instagramUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textview.MaterialTextView;
import com.telvonor.story.saver.status.downloader.R;

import java.util.ArrayList;

public class IGDataAdapter extends RecyclerView.Adapter<IGDataAdapter.ViewHolder> {

    /**
     * Held by reference and read on every bind and count; the adapter itself never changes it.
     */
    private ArrayList<UserDTO> userDTOArrayList;
    /**
     * Used only to resolve the border colour in setShowBorder.
     */
    private Context context;

    public IGDataAdapter(Context context, ArrayList<UserDTO> userDTOArrayList) {
        this.context = context;
        this.userDTOArrayList = userDTOArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_insta_user, parent, false);
        return new ViewHolder(itemView);
    }

    //ViewHolder class
    class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView profilePic;
        MaterialTextView username, takenTime;
        LinearLayout linearLayout;

        ViewHolder(View itemView) {
            super(itemView);
            profilePic = itemView.findViewById(R.id.profile_image);
            linearLayout = itemView.findViewById(R.id.itemParent);
            username = itemView.findViewById(R.id.userName);
            takenTime = itemView.findViewById(R.id.takenAt);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after rows were created still
                    // receives their clicks.
                    if (mClickListener != null)
                        mClickListener.onItemClick(itemView, getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returns false when no listener is set, leaving the long press unconsumed.
                    return mClickListener != null && mClickListener.onItemLongClick(itemView, getAdapterPosition());
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.profilePic.setImageURI(userDTOArrayList.get(position).getProfilePic());
        setShowBorder(holder.profilePic);
        holder.username.setText(userDTOArrayList.get(position).getUsername());
        holder.takenTime.setText(userDTOArrayList.get(position).getTimestamp());
    }

    /**
     * Only adjusts rounding already configured on the view's hierarchy; when the hierarchy has
     * none, getRoundingParams returns null and the image is left without a border. The modified
     * params are written back with setRoundingParams.
     */
    private void setShowBorder(SimpleDraweeView draweeView){
        RoundingParams roundingParams = draweeView.getHierarchy().getRoundingParams();
        if (roundingParams!=null){
            roundingParams.setBorder(context.getColor(R.color.colorRoundCorner),4f);
            roundingParams.setScaleDownInsideBorders(true);
            roundingParams.setPadding(8f);
            draweeView.getHierarchy().setRoundingParams(roundingParams);
        }
    }

    @Override
    public int getItemCount() {
        return userDTOArrayList.size();
    }

    /**
     * Like getUserDTO, this throws for a position outside the list, such as the -1 that
     * getAdapterPosition reports for a row no longer in the adapter.
     */
    public String getClickedId(int position) {
        return userDTOArrayList.get(position).getUserId();
    }
    public UserDTO getUserDTO(int position){
        return userDTOArrayList.get(position);
    }
    private ItemClickListener mClickListener;

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);
    }


    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}

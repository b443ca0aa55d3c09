package cn.valvofen.lib.photo.easyphotos.models.ad;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import cn.valvofen.lib.photo.R;

/**
 * 广告行: the frame that AlbumAdapter puts the ad view into.
 */
public class AdViewHolder extends RecyclerView.ViewHolder {
    public FrameLayout adFrame;

    public AdViewHolder(View itemView) {
        super(itemView);
        adFrame = (FrameLayout) itemView.findViewById(R.id.ad_frame_easy_photos);
    }
}

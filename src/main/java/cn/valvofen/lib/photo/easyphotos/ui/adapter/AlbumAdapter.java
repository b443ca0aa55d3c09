/*
 * Binds a mixed list of album folders and ad slots to a RecyclerView and tracks which row is
 * selected. Entries that are null or a WeakReference become ad rows; every other entry is cast to
 * AlbumFolder. The ad row's position is recorded only when that row is bound. Clicks and
 * selectItem use it to turn an adapter position into a folder index without the ad, redraw the old
 * and new selected rows, and report both numbers to the listener.
 */
package cn.valvofen.lib.photo.easyphotos.ui.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valvofen.lib.photo.R;
import cn.valvofen.lib.photo.easyphotos.config.PhotoConfig;
import cn.valvofen.lib.photo.easyphotos.models.ad.AdViewHolder;
import cn.valvofen.lib.photo.easyphotos.models.album.entity.AlbumFolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter for the album list, optionally containing an ad item.
 */
public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final static int TYPE_AD = 0;
    private final static int TYPE_ITEM = 1;
    /**
     * Held by reference, not copied, so the caller's list is what gets shown and cast. Folder
     * entries sit beside WeakReference<View> or null ad entries.
     */
    private ArrayList<Object> items;
    private LayoutInflater inflater;
    private OnAlbumItemClickListener listener;
    /**
     * An adapter position that counts the ad row, not a folder index.
     */
    private int selectedPosition;
    /**
     * Set only when the ad row is bound, so it stays 0 until then.
     */
    private int adPosition = 0;
    /**
     * Left padding read from the first bound album row; 0 means it has not been read yet.
     */
    private int padding = 0;


    public AlbumAdapter(Context context, ArrayList<Object> items, int selectedPosition, OnAlbumItemClickListener listener) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than TYPE_AD gets an album row.
        if (viewType != TYPE_AD) {
            return new AlbumViewHolder(inflater.inflate(R.layout.item_dialog_album_items_easy_photos, parent, false));
        }
        return new AdViewHolder(inflater.inflate(R.layout.item_ad_easy_photos, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AlbumViewHolder) {
            AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
            // If the layout's own left padding is 0, this read repeats on every bind and yields 0
            // again.
            if (padding == 0) {
                padding = albumViewHolder.rootView.getPaddingLeft();
            }

            // Only the last row gets bottom padding, so rows are spaced by their top padding alone
            // and the list still ends with a gap.
            if (position == getItemCount() - 1) {
                albumViewHolder.rootView.setPadding(padding, padding, padding, padding);
            } else {
                albumViewHolder.rootView.setPadding(padding, padding, padding, 0);
            }

            // Rows reaching here were typed TYPE_ITEM, so the entry is neither null nor a
            // WeakReference.
            AlbumFolder albumFolder = (AlbumFolder) items.get(position);
            PhotoConfig.imageEngine.loadImage(albumViewHolder.cover.getContext(), albumFolder.coverImagePath, albumViewHolder.cover);
            albumViewHolder.name.setText(albumFolder.name);
            albumViewHolder.photosCount.setText(String.valueOf(albumFolder.photos.size()));
            if (selectedPosition == position) {
                albumViewHolder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                albumViewHolder.selectedIcon.setVisibility(View.INVISIBLE);
            }
            // The listener captures this bind's position, so a click reports the position the row
            // had when it was last bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Rows after the ad are shifted down by one. With the ad at 0, a click at
                    // position 3 gives realPosition 2, the folder's index without the ad.
                    int realPosition = position;
                    if (PhotoConfig.hasAlbumItemsAd()) {
                        if (position > adPosition) {
                            realPosition = position - 1;
                        }
                    }

                    int oldPosition = selectedPosition;
                    selectedPosition = position;
                    // Both rows are redrawn so the old one hides its selected icon and the new one
                    // shows it; if they are the same row it is simply redrawn twice.
                    notifyItemChanged(oldPosition);
                    notifyItemChanged(position);
                    // Reports the adapter position first, then the ad-adjusted index.
                    listener.onAlbumItemClick(position, realPosition);
                }
            });
        } else if (holder instanceof AdViewHolder) {
            adPosition = position;
            // Until the ad has loaded, the frame is hidden and the entry is never read.
            if (!PhotoConfig.albumItemsAdIsLoaded) {
                ((AdViewHolder) holder).adFrame.setVisibility(View.GONE);
                return;
            }
            // A null entry also reaches here and is skipped by the null check below, leaving the
            // frame's visibility as it was.
            WeakReference<View> weakReference = (WeakReference<View>) items.get(position);
            if (weakReference != null && weakReference.get() != null) {
                View adView = weakReference.get();

                // A View can have only one parent, so the ad view is detached from its previous
                // frame before addView, which would otherwise throw.
                if (adView.getParent() != null && adView.getParent() instanceof FrameLayout) {
                    ((FrameLayout) adView.getParent()).removeAllViews();
                }
                ((AdViewHolder) holder).adFrame.setVisibility(View.VISIBLE);
                ((AdViewHolder) holder).adFrame.removeAllViews();
                ((AdViewHolder) holder).adFrame.addView(adView);
            }
        }
    }


    /**
     * Selects a row from code with the same steps and listener call as a click, including the ad
     * shift. It uses the last recorded adPosition, which is 0 if the ad row has not been bound.
     */
    public void selectItem(int position) {
        int realPosition = position;
        if (PhotoConfig.hasAlbumItemsAd() && position > adPosition) {
            realPosition = position - 1;
        }
        int oldPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(position);
        listener.onAlbumItemClick(position, realPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object o = items.get(position);
        // A null entry counts as an ad slot, so the list can hold a place for an ad that has not
        // been built yet.
        if (o == null || o instanceof WeakReference) {
            return TYPE_AD;
        } else {
            return TYPE_ITEM;
        }
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        TextView name;
        TextView photosCount;
        ImageView selectedIcon;
        ConstraintLayout rootView;

        AlbumViewHolder(View albumView) {
            super(albumView);
            cover = (ImageView) albumView.findViewById(R.id.iv_album_cover);
            name = (TextView) albumView.findViewById(R.id.tv_album_name);
            photosCount = (TextView) albumView.findViewById(R.id.tv_album_photos_count);
            selectedIcon = (ImageView) albumView.findViewById(R.id.iv_selected);
            rootView = (ConstraintLayout) albumView.findViewById(R.id.m_root_view);
        }
    }

    public interface OnAlbumItemClickListener {
        /**
         * newPosition is the ad-adjusted index: equal to position before the ad, one less after
         * it.
         */
        void onAlbumItemClick(int position, int newPosition);
    }
}

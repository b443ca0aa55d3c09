/*
 * Pages through photos and videos inside PhotoPreviewDialog, loading images through Glide. Each
 * bind rewires views shared by all pages: the delete button's visibility and click handler, plus a
 * single scroll listener replaced on every bind. Video pages size their CustomerVideoView from an
 * extracted frame and play in place when the play icon is tapped; any scroll-state change pauses
 * whatever is playing. Delete asks for confirmation, passes the dialog's current page to
 * deleteCallback, refreshes, then updates the "n/total" indicator or dismisses the dialog once the
 * list is empty.
 */
package cn.valvofen.lib.photo.easyphotos.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.dialog.LoginCenterDialog;
import cn.valvofen.lib.photo.R;
import cn.valvofen.lib.photo.easyphotos.models.album.entity.Photo;
import cn.valvofen.lib.photo.easyphotos.ui.PhotoPreviewDialog;
import cn.valvofen.lib.photo.easyphotos.ui.widget.CustomerVideoView;
import cn.valvofen.lib.photo.easyphotos.ui.widget.slider.VideoCutView;
import cn.valvofen.lib.photo.easyphotos.utils.JzvdStdShowTextureViewAfterAutoComplete;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

public class PreviewAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference; the delete flow reads its size after deleteCallback runs, so a removal
     * made through that callback is reflected in the indicator and item count.
     */
    private ArrayList<Photo> photos;
    private LayoutInflater inflater;
    private RequestManager requestManager;
    PhotoPreviewDialog.PageChangeListener deleteCallback;
    /**
     * These two views sit outside the rows and are rewritten by every bind, so they follow
     * whichever page was bound last.
     */
    TextView deleteButton;
    TextView pageIndicator;
    Context context;
    PhotoPreviewDialog dialog;
    RecyclerView recyclerView;
    /**
     * The one scroll listener this adapter keeps registered on recyclerView.
     */
    private RecyclerView.OnScrollListener scrollListener;


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder builds only PreviewViewHolder.
        bindHolder((PreviewViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PreviewAdapter(TextView pageIndicator, TextView deleteButton, Context context, ArrayList<Photo> photos, RecyclerView recyclerView, PhotoPreviewDialog.PageChangeListener deleteCallback, PhotoPreviewDialog dialog) {
        this.photos = photos;
        this.deleteButton = deleteButton;
        this.pageIndicator = pageIndicator;
        inflater = LayoutInflater.from(context);
        this.deleteCallback = deleteCallback;
        this.dialog = dialog;
        this.recyclerView = recyclerView;
        // Glide ties image loads to this context's lifecycle.
        requestManager = Glide.with(context);
        this.context = context;
    }

    public  PreviewViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored; every page uses the same layout.
        return new PreviewViewHolder(inflater.inflate(R.layout.item, parent, false));
    }

    public  void bindHolder(final PreviewViewHolder holder, final int position) {
        // Any exception is printed and the rest of the bind is skipped, so a throwing page keeps
        // whatever state it had reached.
        try {
            Photo photo = photos.get(position);
            // The delete button is shared, so its visibility follows whichever page was bound
            // last. It is hidden when that page's name is "本地".
            if (photos.get(position).name.equals("本地")) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }
            // A type containing "video" is treated as a video; a null type is an image.
            if (photos.get(position).type != null && photos.get(position).type.contains("video")) {
                holder.playIcon.setVisibility(View.VISIBLE);
                // Extracts a representative frame to size the player. The current activity
                // supplies the context for the URI, and release in finally runs whether or not
                // extraction fails.
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                Bitmap bitmap = null;
                try {
                    media.setDataSource(ActivityStack.getInstance().currentActivity(), Uri.parse(photos.get(position).path));
                    bitmap = media.getFrameAtTime();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    media.release();
                }
                // For "本地" and "已保存" names the extracted frame is the preview. Other names
                // load the preview from the path, and the extra height added to the frame size
                // differs by name.
                if (bitmap != null && (photos.get(position).name.equals("本地") || photos.get(position).name.equals("已保存"))) {
                    requestManager.load(bitmap).into(holder.photo);
                    // A 1080x1920 frame gives a 1080x2130 measure here.
                    holder.videoView.setMeasure(bitmap.getWidth(), bitmap.getHeight() + 210);
                    holder.videoView.requestLayout();
                } else {
                    requestManager.load(photo.path).into(holder.photo);
                    if (bitmap != null) {
                        // The same 1080x1920 frame gives 1080x2020 on this branch.
                        holder.videoView.setMeasure(bitmap.getWidth(), bitmap.getHeight() + 100);
                        holder.videoView.requestLayout();
                    }
                }
            } else {
                holder.playIcon.setVisibility(View.GONE);
                requestManager.load(photo.path).into(holder.photo);
            }
            // The handler is replaced on each bind, but it finds its target from the dialog's
            // current page rather than from this bind's position.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int targetPosition = 0;
                        String message = "确定删除图片吗？";
                        // With a single photo the target is always 0; otherwise it is the page the
                        // dialog reports as current.
                        if (photos.size() == 1) {
                            targetPosition = 0;
                        } else {
                            targetPosition = dialog.getLastPosition();
                        }
                        if (photos.get(targetPosition).type != null && photos.get(targetPosition).type.contains("video")) {
                            message = "确定删除视频吗？";
                            // A video on the current page is hidden and its play icon shown before
                            // the prompt; the holder is null if that page is not attached.
                            PreviewViewHolder viewHolder = (PreviewViewHolder) recyclerView.findViewHolderForAdapterPosition(dialog.getLastPosition());
                            if (viewHolder != null) {
                                viewHolder.videoView.setVisibility(View.INVISIBLE);
                                viewHolder.playIcon.setVisibility(View.VISIBLE);
                            }
                        }
                        // Copied into an effectively final local so the inner listener can capture
                        // it.
                        int finalTargetPosition = targetPosition;
                        new LoginCenterDialog(ActivityStack.getInstance().currentActivity(), message, new LoginCenterDialog.LoginCenterListener() {
                            @Override
                            public void onResult(Dialog dialog, boolean sure) {
                                if (sure) {
                                    deleteCallback.onPageChanged(finalTargetPosition);
                                    // A full refresh, since every page after the deleted one
                                    // shifts position.
                                    notifyDataSetChanged();
                                    if (photos != null && photos.size() != 0) {
                                        // If the current page is now past the end, the indicator
                                        // resets to page 1. For example, page index 2 of 3 deleted
                                        // leaves 2 photos; 3 > 2 gives "1/2". Index 0 of 3 deleted
                                        // gives "1/2" through the else branch.
                                        if (PreviewAdapter.this.dialog.getLastPosition() + 1 > photos.size()) {
                                            pageIndicator.setText("1/" + photos.size());
                                        } else {
                                            pageIndicator.setText((PreviewAdapter.this.dialog.getLastPosition() + 1) + "/" + photos.size());
                                        }
                                    } else {
                                        // Deleting the last item closes the preview.
                                        PreviewAdapter.this.dialog.dismiss();
                                    }
                                } else {
                                    dialog.cancel();
                                }
                                dialog.cancel();
                            }
                        }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Plays the path for this bind's position in the row's own video view, over the still
            // image.
            holder.playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("点击", "点击预览");
                    holder.playIcon.setVisibility(View.GONE);
                    holder.videoView.setVisibility(View.VISIBLE);
                    holder.videoView.setVideoPath(photos.get(position).path);
                    holder.videoView.start();
                    // When playback ends the row returns to its still image with the play icon.
                    holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            holder.videoView.setVisibility(View.INVISIBLE);
                            holder.playIcon.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
            // Bind runs for every page, so the previous listener is removed first; otherwise one
            // listener would pile up per bind.
            if (scrollListener != null) {
                recyclerView.removeOnScrollListener(scrollListener);
            }
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    try {
                        // On any scroll-state change, every video position is checked. Only
                        // attached pages return a holder, and only a playing one is paused, hidden
                        // and given its play icon back.
                        for (int i = 0; i < photos.size(); i++) {
                            if (photos.get(i).type != null && photos.get(i).type.contains("video")) {
                                PreviewViewHolder previewViewHolder = (PreviewViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                                if (previewViewHolder != null) {
                                    if (previewViewHolder.videoView.isPlaying()) {
                                        previewViewHolder.playIcon.setVisibility(View.VISIBLE);
                                        previewViewHolder.videoView.pause();
                                        previewViewHolder.videoView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /**
     * Only photo, playIcon and videoView are used in this adapter; the other fields are only
     * looked up here.
     */
    class PreviewViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        ImageView playIcon;
        TextView message;
        JzvdStdShowTextureViewAfterAutoComplete videoPlayer;
        CustomerVideoView videoView;
        VideoCutView videoEditView;

        PreviewViewHolder(View previewView) {
            super(previewView);
            photo = previewView.findViewById(R.id.iv_photo);
            playIcon = previewView.findViewById(R.id.iv_play);
            message = previewView.findViewById(R.id.tv_message);
            videoPlayer = previewView.findViewById(R.id.videoplayer);
            videoView = previewView.findViewById(R.id.video_view);
            videoEditView = previewView.findViewById(R.id.video_edit_view);
        }
    }
}

/*
 * Shows a grid of photo and video thumbnails with rounded corners, a play badge on video entries
 * and a delete button. The name field picks the rendering. "添加" shows a fixed header image and no
 * delete button, and "本地" hides delete. Videos named "本地" or "已保存" get a frame pulled locally as
 * their thumbnail. Taps on delete and on the whole tile go to one listener, tagged "0" and "1",
 * together with the list, so the host can change the data and refresh.
 */
package cn.valvofen.lib.photo.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.valvofen.lib.photo.R;
import cn.valvofen.lib.photo.easyphotos.models.album.entity.Photo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

@Keep
public class PhotoAdpter extends RecyclerView.Adapter<PhotoAdpter.NounHolder> {
    private Activity context;
     private List<Photo> list;


    public PhotoAdpter(Activity context, List<Photo> photoList) {
        this.context = context;
        this.list = photoList;
    }

    @NonNull
    @Override
    public NounHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View  view = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
        NounHolder verticalViewHolder = new NounHolder(view);
        return verticalViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull NounHolder holder, int position) {
        try {
            // A null type counts as not video, so the badge is hidden.
            if (list.get(position).type!=null&&list.get(position).type.contains("video")) {
                holder.play_iv.setVisibility(View.VISIBLE);
            }else {
                holder.play_iv.setVisibility(View.GONE);
            }

            // The name must not be null, or the exception is caught below and the row stays partly
            // bound.
            if (list.get(position).name.equals("本地")) {
                holder.item_del.setVisibility(View.GONE);
            }else {
                holder.item_del.setVisibility(View.VISIBLE);
            }

            // Converts a 6 dp corner radius to pixels for this device; every Glide load below
            // except the "添加" header uses it.
            RoundedCorners roundedCorners = new RoundedCorners(DevicesUtils.dp2px(context, 6.0F));
            if (list.get(position).name.equals("添加")) {
                Glide.with(context).
                        load(R.mipmap.lib_photo_header).
                        into(holder.item_img);

                // Hides delete again after the earlier branch may have shown it, so the "添加" tile
                // never offers delete.
                holder.item_del.setVisibility(View.GONE);




            } else if (list.get(position).name.equals("本地")||list.get(position).name.equals("已保存")) {
                if (list.get(position).type.contains("video")) {
                    // Builds the thumbnail by decoding a frame from the path parsed as a Uri. The
                    // finally block releases the retriever even when setDataSource throws.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    Bitmap bitmap;
                    try {
                        // The data source uses the current activity from ActivityStack, not the
                        // adapter's own context.
                        retriever.setDataSource(ActivityStack.getInstance().currentActivity(), Uri.parse(list.get(position).path));
                        // With no time argument, the platform returns any frame it chooses, not a
                        // set timestamp.
                        bitmap = retriever.getFrameAtTime();
                    } finally {
                        retriever.release();
                    }
                    Glide.with(context).
                            load(bitmap).apply(RequestOptions.bitmapTransform(roundedCorners)).
                            into(holder.item_img);
                }else {
                    Glide.with(context).
                            load(list.get(position).path).apply(RequestOptions.bitmapTransform(roundedCorners)).
                            into(holder.item_img);
                }
            }else {
                // All other names, videos included, go to Glide straight by path with the same
                // rounded corners.
                Glide.with(context).
                        load(list.get(position).path).apply(RequestOptions.bitmapTransform(roundedCorners)).
                        into(holder.item_img);
            }


            // Both handlers pass the position captured at bind time. setOnItemClickListener must
            // be called before any tap, since the handlers call the listener without a null check.
            holder.item_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mOnItemClickListener.onItemClick("0",v,position,holder, list);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mOnItemClickListener.onItemClick("1",v,position,holder, list);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the list, so the host must notify the adapter after changing it.
        return list.size();
    }

    public void setOnItemClickListener(OnPhotoItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnPhotoItemClickListener {
        void onItemClick(String tage, View view, int position, NounHolder holerView, List<Photo> data);
    }

    private OnPhotoItemClickListener mOnItemClickListener;

    @Keep
    public static class NounHolder extends RecyclerView.ViewHolder  {
        public ImageView item_img;
        public ImageView play_iv;
        public RelativeLayout item_del;


        public NounHolder(View itemView) {
            super(itemView);
            item_img = itemView.findViewById(R.id.item_img);
            item_del = itemView.findViewById(R.id.item_del);
            play_iv = itemView.findViewById(R.id.play_iv);
        }

    }

}

/*
 * Binds the home grid of app shortcuts from a list of AppDataBean. Each row shows a name, an icon
 * and an unread badge. The "全部" entry uses a bundled icon, while every other entry loads its image
 * URL through Glide. Clicks go to one NounItemClickListener, which receives the view, the bound
 * position, the holder and the whole list.
 */
package com.gardevik.appproduct.adapter;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevik.appproduct.model.bean.AppDataBean;
import com.gardevik.xzhyz.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.List;

/**
 * Home grid adapter that shows at most eight entries (seven apps and "全部"). It reads the list directly, so any change to
 * the list needs a notify call before it appears.
 */
@Keep
public class NounAdpter extends RecyclerView.Adapter<NounAdpter.NounHolder> {
    private Activity context;
    private List<AppDataBean> list;
    /**
     * Stored by the constructor; nothing in this class reads it.
     */
    SwipeRecyclerView noun_rv;


    public NounAdpter(Activity context, List<AppDataBean> list, SwipeRecyclerView noun_rv) {
        this.context = context;
        this.list = list;
        this.noun_rv = noun_rv;

    }

    @NonNull
    @Override
    public NounHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_noun, parent, false);
        NounHolder nounHolder = new NounHolder(itemView);

        return nounHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull NounHolder holder, int position) {
        holder.item_noun_name.setText(list.get(position).getAppName());
        // The name is compared exactly, so only an entry named "全部" gets the bundled icon, and a
        // null app name throws here.
        if (list.get(position).getAppName().equals("全部")) {
            Glide.with(context).load(R.drawable.app_more_icon_new).into(holder.item_noun_img);
        } else {
            Glide.with(context).load(list.get(position).getImgUrl()).into(holder.item_noun_img);
        }
        // INVISIBLE rather than GONE keeps the badge's space, so rows with and without unread
        // messages keep the same layout.
        if(list.get(position).isMsgShow()){
            holder.item_noun_unread_tv.setVisibility(View.VISIBLE);
        }else{
            holder.item_noun_unread_tv.setVisibility(View.INVISIBLE);
        }
        // Each bind replaces the recycled holder's previous listener. The click reports the
        // position captured at this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnItemClickListener must have been called before any tap, because the
                // listener is invoked without a null check.
                mOnItemClickListener.onItemClick(v, position, holder, list);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Caps the count at eight: 10 entries show 8 and 4 entries show 4. Entries past index 7 are
        // never bound.
        return list.size()>8?8:list.size();
    }

    @Keep
    public static class NounHolder extends RecyclerView.ViewHolder {
        public TextView item_noun_name;
        public ImageView item_noun_img;
        public TextView item_noun_unread_tv;

        public NounHolder(View itemView) {
            super(itemView);
            item_noun_name = itemView.findViewById(R.id.item_noun_name);
            item_noun_img = itemView.findViewById(R.id.item_noun_img);
            item_noun_unread_tv = itemView.findViewById(R.id.item_noun_unread_tv);
        }
    }


    /**
     * Shared by every row; set once through setOnItemClickListener.
     */
    private NounItemClickListener mOnItemClickListener;


    public void setOnItemClickListener(NounItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface NounItemClickListener {

        /**
         * The list argument is the adapter's own list, so the receiver can read or change it
         * directly.
         */
        void onItemClick(View v, int postion, NounAdpter.NounHolder holder, List<AppDataBean> list);
    }


}

/*
 * Lists the full app catalogue as rows with a name, an icon and an edit marker. Whether the marker
 * shows depends on an editing flag passed to the constructor, and no setter changes it in this
 * class. Switching modes therefore means a new adapter or writing the package-visible field, then
 * rebinding. Each row forwards taps to one NounMoreItemClickListener with its position and the
 * list.
 */
package com.gardevik.appproduct.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevik.appproduct.model.bean.AppDataBean;
import com.gardevik.xzhyz.R;

import java.util.List;

@Keep
public class NounMoreAdpter extends RecyclerView.Adapter<NounMoreAdpter.NounMoreHolder> {

    private Activity context;
    /**
     * Package-visible and set only by the constructor in this class; every bind reads it.
     */
    boolean isEditing;
    private List<AppDataBean> list;


    public NounMoreAdpter(Activity context, List<AppDataBean> list, boolean isEditing) {
        this.context = context;
        this.list = list;
        this.isEditing = isEditing;
    }


    @NonNull
    @Override
    public NounMoreHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_noun_more, parent, false);
        NounMoreHolder nounHolder = new NounMoreHolder(itemView);
        return nounHolder;
    }

    /**
     * Each bind sets marker visibility, name, click listener and image, in that order, so a
     * recycled row keeps nothing from its previous item.
     */
    @Override
    public void onBindViewHolder(@NonNull NounMoreHolder holder, int position) {
        Resources resource = context.getResources();

        if (isEditing) {        //处于编辑状态图片显示为减号
            holder.item_noun_icon.setVisibility(View.VISIBLE);
        } else { //不处于编辑状态隐藏减号
            holder.item_noun_icon.setVisibility(View.INVISIBLE);
        }
        holder.item_noun_name.setText(list.get(position).getAppName());
        // The click reports the position captured at this bind. setOnItemClickListener must have
        // been called first, because the listener is invoked without a null check.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onItemClick(v, position, holder, list);
            }
        });
        // Glide cancels any earlier load into this recycled image view before starting this one.
        Glide.with(context).load(list.get(position).getImgUrl()).into(holder.item_noun_img);


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Keep
    public static class NounMoreHolder extends RecyclerView.ViewHolder {
        public TextView item_noun_name;
        public ImageView item_noun_img;
        public RelativeLayout noun_item_bg;
        public ImageView item_noun_icon;

        public NounMoreHolder(View itemView) {
            super(itemView);
            item_noun_name = itemView.findViewById(R.id.item_noun_name);
            item_noun_img = itemView.findViewById(R.id.item_noun_img);
            item_noun_icon = itemView.findViewById(R.id.item_noun_icon);
            noun_item_bg = itemView.findViewById(R.id.noun_item_bg);

        }
    }


    private NounMoreItemClickListener mOnItemClickListener;


    public void setOnItemClickListener(NounMoreItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface NounMoreItemClickListener {

        /**
         * The list argument is the adapter's own list, so changes made by the receiver need a
         * notify call to show.
         */
        void onItemClick(View v, int postion, NounMoreHolder holder, List<AppDataBean> list);
    }


}

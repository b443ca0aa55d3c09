/*
 * Lists the user's own apps as rows with a name, an icon and a removal marker. A single isEditing
 * flag, changed through changetShowImage, decides on each bind whether that marker shows. Icons
 * load from each bean's image URL through Glide. Taps are forwarded to one NounMeItemClickListener
 * together with the position and the full list.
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
public class NounMeAdpter extends RecyclerView.Adapter<NounMeAdpter.NounMeHolder> {

    private Activity context;

    /**
     * Starts false, so the marker is hidden until changetShowImage(true) is called.
     */
    private boolean isEditing;
    private List<AppDataBean> list;


    public NounMeAdpter(Activity context, List<AppDataBean> list) {
        this.context = context;
        this.list = list;
    }


    /**
     * This only stores the flag. Rows already on screen keep their old marker until they are bound
     * again, so the caller must follow it with a notify call.
     */
    public void changetShowImage(boolean isEditing) {
        this.isEditing = isEditing;

    }

    @NonNull
    @Override
    public NounMeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_noun_me, parent, false);
        NounMeHolder nounHolder = new NounMeHolder(itemView);
        return nounHolder;
    }

    /**
     * The marker is set on every bind, so a recycled row never keeps the state it had before.
     */
    @Override
    public void onBindViewHolder(@NonNull NounMeHolder holder, int position) {

        Resources resource = context.getResources();

        if (isEditing) {        //处于编辑状态图片显示为减号
            holder.item_noun_icon.setVisibility(View.VISIBLE);
        } else { //不处于编辑状态隐藏减号
            holder.item_noun_icon.setVisibility(View.INVISIBLE);
        }
        holder.item_noun_name.setText(list.get(position).getAppName());
        Glide.with(context).load(list.get(position).getImgUrl()).into(holder.item_noun_img);

        // The click reports the position captured at this bind. setOnItemClickListener must have
        // been called first, because the listener is invoked without a null check.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list == null) return;
                mOnItemClickListener.onItemClick(v, position, holder, list);
            }
        });


    }

    @Override
    public int getItemCount() {
        // Shows every entry, with no cap, unlike the home grid adapter.
        return list.size();
    }

    @Keep
    public static class NounMeHolder extends RecyclerView.ViewHolder {
        public TextView item_noun_name;
        public ImageView item_noun_img;
        public RelativeLayout noun_item_bg;
        public ImageView item_noun_icon;

        public NounMeHolder(View itemView) {
            super(itemView);
            item_noun_name = itemView.findViewById(R.id.item_noun_name);
            item_noun_img = itemView.findViewById(R.id.item_noun_img);
            item_noun_icon = itemView.findViewById(R.id.item_noun_icon);
            noun_item_bg = itemView.findViewById(R.id.noun_item_bg);

        }
    }


    private NounMeItemClickListener mOnItemClickListener;


    public void setOnItemClickListener(NounMeItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface NounMeItemClickListener {

        /**
         * The list argument is the adapter's own list, so changes made by the receiver need a
         * notify call to show.
         */
        void onItemClick(View v, int postion, NounMeHolder holder, List<AppDataBean> list);
    }


}

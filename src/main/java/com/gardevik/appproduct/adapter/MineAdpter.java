/*
 * Fills menu rows with an icon loaded through Glide, a title and an unread marker, and reports
 * taps to the listener set through setOnItemClickListener. The marker depends on the row title
 * being exactly "关于我们" and on whether UpdateManager reports a newer version; other rows keep it
 * hidden.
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

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.version.update.UpdateManager;

import com.bumptech.glide.Glide;
import com.gardevik.appproduct.model.bean.MineBean;
import com.gardevik.xzhyz.R;

import java.util.List;

@Keep
public class MineAdpter extends RecyclerView.Adapter<MineAdpter.MineHolder> {

    private Activity context;
    private List<MineBean> list;

    public MineAdpter(Activity context, List<MineBean> list) {
        this.context = context;
        this.list = list;
    }


    @NonNull
    @Override
    public MineHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_mine_adapter, viewGroup, false);
        return new MineHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MineHolder holder, int position) {
        // Glide loads the icon from getImg_url into this holder's image view, replacing any
        // request a recycled holder still had on it.
        Glide.with(context).load(list.get(position).getImg_url()).into(holder.item_mine_icon);
        holder.item_mine_name.setText(list.get(position).getTitle());
        // Only the row titled "关于我们" can show the unread marker. Other rows always hide it.
        if (list.get(position).getTitle().equals("关于我们")) {
            // Asked on every bind of that row, so the marker follows the current update state each
            // time the list rebinds; the value is logged before use.
            Boolean hasNewVersion = UpdateManager.getInstance().hasNewVersion();
            Logger.info(LogModule.HOME, "是否显示小红点[%s]", hasNewVersion);
            if (hasNewVersion) {
                holder.item_mine_unread_tv.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the marker keeps its space and the row contents
                // do not shift.
                holder.item_mine_unread_tv.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.item_mine_unread_tv.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured at this bind together with the holder and the whole
                // list; the listener must be set before the first tap.
                mOnItemClickListener.onItemClick(v, position, holder, list);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * RecyclerView的Item的Holder
     */
    @Keep
    public static class MineHolder extends RecyclerView.ViewHolder {
        public TextView item_mine_unread_tv, item_mine_name, app_mine_view_line;
        public ImageView item_mine_icon;

        public MineHolder(View itemView) {
            super(itemView);
            item_mine_unread_tv = (TextView) itemView.findViewById(R.id.item_mine_unread_tv);
            item_mine_icon = (ImageView) itemView.findViewById(R.id.item_mine_icon);
            item_mine_name = (TextView) itemView.findViewById(R.id.item_mine_name);
            app_mine_view_line = (TextView) itemView.findViewById(R.id.app_mine_view_line);
        }
    }

    private MineItemClickListener mOnItemClickListener;

    /**
     * 定义adapter的点击监听
     */

    public interface MineItemClickListener {
        void onItemClick(View view, int position, MineAdpter.MineHolder holder, List<MineBean> list);

    }

    public void setOnItemClickListener(MineItemClickListener adapterItemClickListener) {
        mOnItemClickListener = adapterItemClickListener;
    }
}

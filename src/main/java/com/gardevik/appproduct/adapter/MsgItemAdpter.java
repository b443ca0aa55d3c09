/*
 * Shows messages as rows of creation date and content text, read from the MessageHomeBean at the
 * bound position. Binding sets only these two texts and attaches no click listener, and the size
 * of the list given to the constructor is the row count.
 */
package com.gardevik.appproduct.adapter;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardevik.appproduct.model.bean.MessageHomeBean;
import com.gardevik.xzhyz.R;

import java.util.List;

@Keep
public class MsgItemAdpter extends RecyclerView.Adapter<MsgItemAdpter.MineHolder> {

    private Activity context;
    private List<MessageHomeBean> list;

    public MsgItemAdpter(Activity context, List<MessageHomeBean> list) {
        this.context = context;
        this.list = list;
    }


    @NonNull
    @Override
    public MineHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_msg_adapter, viewGroup, false);
        return new MineHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MineHolder holder, int position) {
        // Appending an empty string hands setText a String whatever type the getter returns.
        holder.msg_time_tv.setText(list.get(position).getCreateDate() + "");
        holder.msg_content_tv.setText(list.get(position).getMeaagseInfo() + "");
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
        /**
         * A nested class of its own, separate from MineAdpter.MineHolder despite the shared name;
         * it holds only the time and content views.
         */
        public TextView msg_time_tv, msg_content_tv;

        public MineHolder(View itemView) {
            super(itemView);
            msg_time_tv = (TextView) itemView.findViewById(R.id.msg_time_tv);
            msg_content_tv = (TextView) itemView.findViewById(R.id.msg_content_tv);
        }
    }

    private MsgItemClickListener mOnItemClickListener;

    /**
     * 定义adapter的点击监听
     */

    public interface MsgItemClickListener {
        void onItemClick(View view, int position, MsgItemAdpter.MineHolder holder, List<MessageHomeBean> list);

    }

    public void setOnItemClickListener(MsgItemClickListener adapterItemClickListener) {
        mOnItemClickListener = adapterItemClickListener;
    }
}

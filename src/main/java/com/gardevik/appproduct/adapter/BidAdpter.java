/*
 * Lists bid-opening notices, at most three rows, showing project name, opening address and opening
 * time. The time text keeps only the piece after the first space when the value contains one, and
 * any exception while binding a row is printed and stops filling that row.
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

import cn.talrolor.lib.util.text.StringUtils2;

import com.gardevik.appproduct.model.bean.BidBean;
import com.gardevik.xzhyz.R;

import java.util.List;

@Keep
public class BidAdpter extends RecyclerView.Adapter<BidAdpter.BidHolder> {

    private Activity context;
    private List<BidBean.DataBean> list;

    public BidAdpter(Activity context, List<BidBean.DataBean> list) {
        this.context = context;
        this.list = list;
    }


    @NonNull
    @Override
    public BidHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_home_bid, viewGroup, false);
        return new BidHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BidHolder holder, int position) {
        // Fields are set in order, so a failure on one leaves the later views of this row holding
        // whatever they showed before.
        try {
            holder.item_home_bid_title.setText(list.get(position).getProjectName());
            holder.item_home_bid_address.setText(list.get(position).getBidOpeningAddress());
            // A null or empty opening time leaves the time view as it was.
            if (list.get(position).getBidOpeningTime() != null && !StringUtils2.isEmpty(list.get(position).getBidOpeningTime())) {
                // Splitting on single spaces and taking index 1 shows the second piece: "a b"
                // shows "b", and "a b c" also shows "b". A value with no space is shown whole.
                String[] split = list.get(position).getBidOpeningTime().split(" ");
                if (split != null && split.length > 1) {
                    holder.item_home_bid_time.setText(split[1]);
                } else {
                    holder.item_home_bid_time.setText(list.get(position).getBidOpeningTime());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Caps the visible rows at three however long the list is; items past the third are never
        // bound.
        if (list.size() > 3) return 3;
        return list.size();
    }

    /**
     * RecyclerView的Item的Holder
     */
    @Keep
    public static class BidHolder extends RecyclerView.ViewHolder {
        public TextView item_home_bid_title;
        public TextView item_home_bid_address;
        public TextView item_home_bid_time;
        public TextView bottom_view;

        public BidHolder(View itemView) {
            super(itemView);
            item_home_bid_title = (TextView) itemView.findViewById(R.id.item_home_bid_title);
            item_home_bid_address = (TextView) itemView.findViewById(R.id.item_home_bid_address);
            item_home_bid_time = (TextView) itemView.findViewById(R.id.item_home_bid_time);
            bottom_view = (TextView) itemView.findViewById(quatetix.saas.R.id.async);
        }
    }

    private BidItemClickListener mOnItemClickListener;

    /**
     * 定义adapter的点击监听
     */

    public interface BidItemClickListener {
        void onItemClick(View view, int position, BidAdpter.BidHolder holder, List<BidBean.DataBean> list);

    }

    public void setOnItemClickListener(BidItemClickListener adapterItemClickListener) {
        mOnItemClickListener = adapterItemClickListener;
    }
}

/*
 * Shows bid sections as rows with a title, a "标段编号：" code line and a divider below each row. The
 * number of rows comes from mCount, which setShowOnlyCount sets, and not from the list. The list
 * must therefore hold at least that many entries, since binding reads list.get(position) for every
 * row. The count starts at 1, and each call to setShowOnlyCount refreshes the whole view.
 */
package cn.valvofen.lib.photo.adapter;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valvofen.lib.photo.R;
import cn.valvofen.lib.photo.model.WitnessBean;

import java.util.List;

@Keep
public class MoreBidAdpter extends RecyclerView.Adapter<MoreBidAdpter.BidHolder> {
    private Activity context;
    private List<WitnessBean.BidListBean> list;
    /**
     * Starts at 1, so exactly one row shows before setShowOnlyCount is called, however long the
     * list is.
     */
    private int mCount=1;
    private boolean mIsShowOnlyCount;



    public MoreBidAdpter(Activity context, List<WitnessBean.BidListBean> bidTitleList) {
        this.context = context;
        this.list = bidTitleList;
    }

    @NonNull
    @Override
    public BidHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View  view = LayoutInflater.from(context).inflate(R.layout.item_more_bid, parent, false);
        BidHolder verticalViewHolder = new BidHolder(view);
        return verticalViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BidHolder holder, int position) {
        // Concatenating with an empty string turns a null title into the text "null" instead of
        // passing null to setText.
        holder.item_title_tv.setText(""+list.get(position).getBidTitle());
        holder.item_code_tv.setText("标段编号："+list.get(position).getBidCode());
        // The divider is hidden when only one row shows or at the list's final index. With count 4
        // over four items it hides only on row 3; with count 1 it hides on row 0. Both branches
        // set visibility because holders are recycled.
        if (mCount==1||position==(list.size()-1)) {
            holder.bottom_view.setVisibility(View.GONE);
        }else {
            holder.bottom_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 保存间,是否只显示较少的数量,以及显示数量
     *
     * @param isShowOnlyCount 是否只显示较少数量
     * @param count           显示数量(最高条数)
     */
    public void setShowOnlyCount(boolean isShowOnlyCount, int count) {
        this.mIsShowOnlyCount = isShowOnlyCount;
        this.mCount = count;
        // A full refresh is needed because the item count itself changes and RecyclerView must
        // query getItemCount again.
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mCount;
    }

    public void setOnItemClickListener(OnBidItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnBidItemClickListener {
        void onItemClick(View view, int position, BidHolder holerView, List<String> data);
    }

    private OnBidItemClickListener mOnItemClickListener;

    @Keep
    public static class BidHolder extends RecyclerView.ViewHolder  {
        public TextView item_title_tv;
        public TextView item_code_tv;
        public TextView bottom_view;


        public BidHolder(View itemView) {
            super(itemView);
            item_title_tv = itemView.findViewById(R.id.item_title_tv);
            item_code_tv = itemView.findViewById(R.id.item_code_tv);
            // The divider is looked up by the item_view_tv id and kept as bottom_view.
            bottom_view = itemView.findViewById(R.id.item_view_tv);

        }

    }

}

/*
 * Lists plain strings as tappable titles, separated by a divider that is hidden under the final
 * row. Tapping a title passes the view, its bound position, the holder and the whole list to the
 * listener set through setOnItemClickListener.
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

import java.util.List;

@Keep
public class TitleAdpter extends RecyclerView.Adapter<TitleAdpter.BidHolder> {
    private Activity context;
    private List<String> list;
    public TitleAdpter(Activity context, List<String> bidTitleList) {
        this.context = context;
        this.list = bidTitleList;
    }

    @NonNull
    @Override
    public BidHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View  view = LayoutInflater.from(context).inflate(R.layout.item_title, parent, false);
        BidHolder verticalViewHolder = new BidHolder(view);
        return verticalViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BidHolder holder, int position) {
        holder.tv_title.setText(list.get(position));
        // With three titles, rows 0 and 1 show the divider and row 2 hides it. Both branches set
        // visibility because holders are recycled.
        if (position == list.size() - 1) {
            //隐藏最后一个view
            holder.bottom_view.setVisibility(View.GONE);

        }else {
            //显示view
            holder.bottom_view.setVisibility(View.VISIBLE);

        }

        // Only the title text takes taps, not the whole row. The listener must be set before a
        // tap, since it is called without a null check, and the position is fixed at bind time.
        holder.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onItemClick(v,position,holder, list);
            }
        });
    }


    @Override
    public int getItemCount() {
        // The count follows the list's size, so the host must notify the adapter after editing the
        // list.
        return list.size();
    }

    public void setOnItemClickListener(OnTitleItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnTitleItemClickListener {
        void onItemClick(View view, int position, BidHolder holerView, List<String> data);
    }

    private OnTitleItemClickListener mOnItemClickListener;

    @Keep
    public static class BidHolder extends RecyclerView.ViewHolder {
        public TextView tv_title;
        public TextView bottom_view;



        public BidHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            // The divider is looked up by the tv_view id.
            bottom_view = itemView.findViewById(R.id.tv_view);

        }

    }

}

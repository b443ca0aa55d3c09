/*
 * Shows a list of titled groups, each row holding a five-column grid of AppDataBean items driven
 * by its own NounMoreAdpter. On every bind the row's items are sorted in place by getSort, a new
 * inner adapter is built with the current editing flag, and clicks from that inner grid are passed
 * on to the listener given to setOnItemClickListener. changetShowImage updates the flag and
 * rebinds the rows so each inner adapter is rebuilt with it.
 */
package com.gardevik.appproduct.adapter;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.appproduct.model.bean.AppDataBean;
import com.gardevik.appproduct.model.bean.ApplicationBean;
import com.gardevik.xzhyz.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Keep
public class ApplicationMoreAdpter extends RecyclerView.Adapter<ApplicationMoreAdpter.NounMoreHolder> {

    private Activity context;
    private List<ApplicationBean.DataBean> list;

    public ApplicationMoreAdpter(Activity context, List<ApplicationBean.DataBean> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Holds only the inner adapter created by the most recent bind; here it serves as a sign that
     * at least one row has been bound.
     */
    private NounMoreAdpter nounMoreAdapter;
    /**
     * Editing flag handed to each NounMoreAdpter built in onBindViewHolder; it is read at bind
     * time, so a change has no effect on shown rows until they rebind.
     */
    private boolean isEditing;

    /**
     * Stores the flag and, once any row has been bound, calls notifyDataSetChanged so the visible
     * rows build new inner adapters carrying it. Before the first bind the flag is only stored and
     * is picked up when rows bind.
     */
    public void changetShowImage(boolean isEditing1) {
        isEditing = isEditing1;
        if (nounMoreAdapter != null) {
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public NounMoreHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_more, viewGroup, false);
        return new NounMoreHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NounMoreHolder holder, int position) {
        holder.item_application_tv.setText(list.get(position).getTitle());
        List<AppDataBean> list1 = list.get(position).getList();
        if (list1 != null && list1.size() > 0) {
            // Sorts the bean's own list in place, ascending by getSort: for sorts 3 and 1 the
            // difference is 2, so the item with sort 1 comes first.
            Collections.sort(list1, new Comparator<AppDataBean>() {
                @Override
                public int compare(AppDataBean o1, AppDataBean o2) {

                    return o1.getSort() - o2.getSort();
                }
            });
            nounMoreAdapter = new NounMoreAdpter(context, list1, isEditing);
            // Each bind sets a new GridLayoutManager with five columns, so items wrap into rows of
            // five.
            holder.item_application_rv.setLayoutManager(new GridLayoutManager(context, 5));
            holder.item_application_rv.setAdapter(nounMoreAdapter);
            holder.item_app_ll.setVisibility(View.VISIBLE);
            holder.item_application_rv.setVisibility(View.VISIBLE);
            nounMoreAdapter.setOnItemClickListener(new NounMoreAdpter.NounMoreItemClickListener() {
                @Override
                public void onItemClick(View view, int pasition, NounMoreAdpter.NounMoreHolder holder, List<AppDataBean> list) {
                    // Forwards to the listener stored by setOnItemClickListener; it must be set
                    // before an item in any inner grid is clicked.
                    mOnItemClickListener.onItemClick(view, pasition, holder, list);
                }
            });
        } else {
            // A group with a null or empty list keeps its title text but hides both the container
            // and the grid.
            holder.item_app_ll.setVisibility(View.GONE);
            holder.item_application_rv.setVisibility(View.GONE);

        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * RecyclerView的Item的Holder
     */
    @Keep
    public static class NounMoreHolder extends RecyclerView.ViewHolder {
        public TextView item_application_tv;
        public SwipeRecyclerView item_application_rv;
        public LinearLayout item_app_ll;

        public NounMoreHolder(View itemView) {
            super(itemView);
            item_application_tv = (TextView) itemView.findViewById(quatetix.saas.R.id.edit_query);
            item_application_rv = (SwipeRecyclerView) itemView.findViewById(R.id.item_application_rv);
            item_app_ll = (LinearLayout) itemView.findViewById(R.id.item_app_ll);
        }
    }

    private NounMoreAdpter.NounMoreItemClickListener mOnItemClickListener;

    /**
     * 定义adapter的点击监听
     */

    public interface ApplicationItemClickListener {
        void onItemClick(View view, int position, NounMoreAdpter.NounMoreHolder holder, List<AppDataBean> list);

    }

    /**
     * The stored listener has the NounMoreAdpter listener type, so inner-grid clicks reach it with
     * the same arguments.
     */
    public void setOnItemClickListener(NounMoreAdpter.NounMoreItemClickListener adapterItemClickListener) {
        mOnItemClickListener = adapterItemClickListener;
    }

}

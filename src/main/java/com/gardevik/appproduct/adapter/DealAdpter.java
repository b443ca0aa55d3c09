/*
 * Binds deal notices into rows showing title, project code, platform, publish date, tender type
 * name and notice type, and makes each row open a detail page in the app's web view. The detail
 * address is the DETAIL H5 URL from DomainManager with the row's fields appended as query
 * parameters, and rapid repeat taps are dropped through BaseFragment.isFastDoubleClick. Binding
 * runs inside a try block, so an exception is printed and the remaining steps for that row,
 * including setting its click listener, are skipped.
 */
package com.gardevik.appproduct.adapter;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.textview.BlodTextview;

import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.frament.BaseFragment;
import com.gardevik.appproduct.model.bean.DealBean;
import com.gardevik.xzhyz.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Keep
public class DealAdpter extends RecyclerView.Adapter<DealAdpter.DealHolder> {

    private Activity context;
    private List<DealBean.DataBeanX.DataBean> list;

    public DealAdpter(Activity context, List<DealBean.DataBeanX.DataBean> list) {
        this.context = context;
        this.list = list;
    }


    @NonNull
    @Override
    public DealHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_home_deal, viewGroup, false);
        return new DealHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DealHolder holder, int position) {
        try {
            holder.titleView.setText(list.get(position).getDataTitle());
            holder.projectCodeView.setText(list.get(position).getProjectCode());
            // The platform text is set only for a non-null value and goes through toString, so the
            // getter's return type need not be String.
            if (list.get(position).getPublishPlatform() != null) {
                holder.platformView.setText(list.get(position).getPublishPlatform().toString());
            }
            // Publish time must parse as "yyyy-MM-dd HH:mm:ss", and only the date part is shown. A
            // null or differently shaped value is printed, the time is left blank and the rest of
            // the row is still bound.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(list.get(position).getPublishTime());
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                String format = sdf1.format(date);
                holder.publishTimeView.setText(format + "");
            } catch (Exception e) {
                e.printStackTrace();
                holder.publishTimeView.setText("");
            }
            holder.tenderTypeNameView.setText(list.get(position).getTenderTypeName() + "");
            // Shows the notice type only when it is non-null and its string form is not empty;
            // otherwise the view is GONE and takes no space.
            if (list.get(position).getNoticeType() != null && !TextUtils.isEmpty("" + list.get(position).getNoticeType())) {
                holder.noticeTypeView.setText(list.get(position).getNoticeType() + "");
                holder.noticeTypeView.setVisibility(View.VISIBLE);
            } else {
                holder.noticeTypeView.setVisibility(View.GONE);
            }
            // A new listener is set on every bind, replacing the one a recycled holder carried
            // from an earlier row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Returns early when isFastDoubleClick reports a tap too soon after the
                    // previous one, so a quick double tap opens one page.
                    if (BaseFragment.isFastDoubleClick()) {// 连续点击处理
                        return;
                    }
                    // The query carries dataId, the notice type as title, a fixed detailType of 3,
                    // dataType, dataItemType, projectId and tenderTypeName, each appended as its
                    // string form in that order. The row is read through the position given to
                    // this bind.
                    WebViewRegistry.getLauncher().open(context, DomainManager.getH5Url(AppConstant.DETAIL) + "?dataId=" + list
                            .get(position).getDataId() + "&title=" + list.get(position).getNoticeType() + "&detailType=3" +
                            "&dataType=" + list.get(position).getDataType() + "&dataItemType=" + list.get(position)
                            .getDataItemType() + "&projectId=" + list.get(position).getProjectId() + "&tenderTypeName=" + list.get(position).getTenderTypeName());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * RecyclerView的Item的Holder
     */
    public static class DealHolder extends RecyclerView.ViewHolder {
        public BlodTextview titleView;
        public TextView projectCodeView;
        public TextView platformView;
        public TextView publishTimeView;
        public TextView asyncView;
        public TextView tenderTypeNameView;
        public TextView noticeTypeView;
        public TextView tenderTypeView;


        /**
         * Several views are looked up by ids from the quatetix.saas.R class rather than the app's
         * own R; if an id is not in the inflated item layout, findViewById returns null for that
         * view.
         */
        public DealHolder(View itemView) {
            super(itemView);
            titleView = (BlodTextview) itemView.findViewById(R.id.item_home_deal_project_title);
            projectCodeView = (TextView) itemView.findViewById(R.id.item_home_deal_project_id);
            platformView = (TextView) itemView.findViewById(quatetix.saas.R.id.expand_activities_button);
            publishTimeView = (TextView) itemView.findViewById(R.id.item_home_deal_project_time);
            asyncView = (TextView) itemView.findViewById(quatetix.saas.R.id.async);
            tenderTypeNameView = (TextView) itemView.findViewById(quatetix.saas.R.id.expanded_menu);
            noticeTypeView = (TextView) itemView.findViewById(R.id.item_home_deal_notice);
            tenderTypeView = (TextView) itemView.findViewById(R.id.item_home_deal_tender_type);
        }
    }

    private DealItemClickListener mOnItemClickListener;

    /**
     * 定义adapter的点击监听
     */

    public interface DealItemClickListener {
        void onItemClick(View view, int position, DealAdpter.DealHolder holder, List<DealBean.DataBeanX.DataBean> list);
    }

    public void setOnItemClickListener(DealItemClickListener adapterItemClickListener) {
        mOnItemClickListener = adapterItemClickListener;
    }
}

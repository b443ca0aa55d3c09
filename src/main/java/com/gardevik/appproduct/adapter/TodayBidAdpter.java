/*
 * Shows bid-opening sessions as rows with a section name, a room, a time, a status badge and an
 * action button. For each row, onBindViewHolder first clears the row with clearRow. It then maps
 * the bean's state to the badge text, colour and background, shortens the room and time text, and
 * wires the button. The room and time values are written back into the bean, so later binds start
 * from the shortened values. A tap on the button is throttled, counted as an analytics event and
 * then opens the bid-hall H5 page for that row's section code.
 */
package com.gardevik.appproduct.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.webview.component.WebViewRegistry;

import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.frament.BaseFragment;
import com.gardevik.appproduct.model.bean.OpenBidBean;
import com.gardevik.xzhyz.R;

import java.util.HashMap;
import java.util.List;

@Keep
public class TodayBidAdpter extends RecyclerView.Adapter<TodayBidAdpter.BidHolder> {
    private Activity context;
    /**
     * Read directly on each bind and click; the shortening steps also change its beans in place.
     */
    private List<OpenBidBean.DataBean.ListBean> list;


    public TodayBidAdpter(Activity context, List<OpenBidBean.DataBean.ListBean> list) {
        this.context = context;
        this.list = list;
    }


    @NonNull
    @Override
    public BidHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_today_bid, parent, false);
        BidHolder nounHolder = new BidHolder(itemView);
        return nounHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BidHolder holder, int position) {

        // Any exception while binding, such as a null state, room or time, is caught and printed.
        // The row is cleared first, so it then keeps only what this item set before the failure.
        clearRow(holder);
        try {
            OpenBidBean.DataBean.ListBean bean = list.get(position);
            // State "0" gives an orange "待开标" badge and state "1" a green "开标中" badge. Any other
            // non-null value gives a grey "开标结束" badge, and the button then reads "查看".
            if (bean.getOpenbidState().equals("0")) {
                holder.item_home_bid_go.setText("去开标大厅");
                holder.item_home_bid_type.setTextColor(Color.parseColor("#FF7300"));
                Resources resources = ((Activity) context).getResources();
                Drawable drawable = resources.getDrawable(R.drawable.app_home_item_bid_icon);
                holder.item_home_bid_type.setText("待开标");
                holder.item_home_bid_type.setBackground(drawable);
            } else if (bean.getOpenbidState().equals("1")) {
                holder.item_home_bid_go.setText("去开标大厅");
                holder.item_home_bid_type.setTextColor(Color.parseColor("#47BB27"));
                Resources resources = ((Activity) context).getResources();
                Drawable drawable = resources.getDrawable(R.drawable.app_home_item_bid_icon4);
                holder.item_home_bid_type.setBackground(drawable);
                holder.item_home_bid_type.setText("开标中");
            } else {
                holder.item_home_bid_go.setText("查看");
                Resources resources = ((Activity) context).getResources();
                Drawable drawable = resources.getDrawable(R.drawable.app_home_item_bid_icon2);
                holder.item_home_bid_type.setBackground(drawable);
                holder.item_home_bid_type.setTextColor(Color.parseColor("#627188"));

                holder.item_home_bid_type.setText("开标结束");

            }

            // (position + 1) % 2 is 0 for odd indices, so position 1 hides the divider and
            // position 0 shows it.
            if ((position + 1) % 2 == 0) { //如果是偶数（右）将分割线设置为不显示
                holder.bottom_view.setVisibility(View.GONE);
            } else {
                holder.bottom_view.setVisibility(View.VISIBLE);
            }

            // Rooms over 7 characters keep the first 6 plus "...", so a 10-character room becomes
            // 9 characters. A second bind gives the same 9 characters, because the shortened value
            // is still over 7 and keeps the same first 6.
            if (bean.getOpenbidRoom().length() > 7)
                bean.setOpenbidRoom(bean.getOpenbidRoom().substring(0, 6) + "...");


            holder.item_home_bid_title.setText(bean.getBidSectionName());
            holder.item_home_bid_address.setText(bean.getOpenbidRoom());

            // The converted value replaces the stored time only when it is non-empty; otherwise
            // the original time string stays.
            String s = DateUtils.convertTime(bean.getOpenbidTime());
            Log.d("转换后时间", "" + s);
            if (!StringUtils2.isEmpty(s)) {
                bean.setOpenbidTime(s);
            }

            // A time longer than 6 characters shows the first 5 characters after the first space,
            // so "yyyy-MM-dd HH:mm:ss" shows "HH:mm". A long value with no space makes split
            // return one element, and reading index 1 then throws into the catch.
            if (bean.getOpenbidTime().length() > 6) {
                holder.item_home_bid_time.setText(bean.getOpenbidTime().split(" ")[1].substring(0, 5));
            } else {
                holder.item_home_bid_time.setText(bean.getOpenbidTime());
            }


            holder.item_home_bid_go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that BaseFragment.isFastDoubleClick reports as too quick are ignored
                    // before any event is logged or any page opens.
                    if (BaseFragment.isFastDoubleClick()) return;

                    HashMap<String, String> map = new HashMap<>();
                    map.put("SourcePage", "首页banner");
                    // The event is logged before the page opens, with the SourcePage value
                    // "首页banner".
                    UMengManager.getInstance().addClickTypeSuccessNumber("page_my_bid_opening_hall", map);


                             // The section code is read from the list at click time, using the
                             // position captured when the row was bound.
                             WebViewRegistry.getLauncher().openUrl(context, DomainManager.
                           getH5Url(AppConstant.PATH_BID_HALL + "?bidSectionCode=" + list.get(position).getBidSectionCode()));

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
     * Empties all five text views, removes the badge background and drops the button listener, so
     * a row that fails partway cannot show or act on an earlier item.
     */
    private static void clearRow(BidHolder holder) {
        TextView[] views = {holder.item_home_bid_title, holder.item_home_bid_address,
                holder.item_home_bid_time, holder.item_home_bid_type, holder.item_home_bid_go};
        for (TextView view : views) {
            view.setText("");
        }
        holder.item_home_bid_type.setBackground(null);
        holder.item_home_bid_go.setOnClickListener(null);
    }

    @Keep
    public static class BidHolder extends RecyclerView.ViewHolder {
        public TextView item_home_bid_title, item_home_bid_go, bottom_view;
        public TextView item_home_bid_address, item_home_bid_time, item_home_bid_type;


        public BidHolder(View itemView) {
            super(itemView);
            item_home_bid_title = itemView.findViewById(R.id.item_home_bid_title);
            item_home_bid_address = itemView.findViewById(R.id.item_home_bid_address);
            item_home_bid_time = itemView.findViewById(R.id.item_home_bid_time);
            item_home_bid_type = itemView.findViewById(R.id.item_home_bid_type);
            item_home_bid_go = itemView.findViewById(R.id.item_home_bid_go);
            // The divider view is looked up by an id from another resource class; if it is
            // missing, the divider step throws and the rest of the row stays cleared.
            bottom_view = itemView.findViewById(quatetix.saas.R.id.async);
        }
    }


    private BidItemClickListener mOnItemClickListener;


    public void setOnItemClickListener(BidItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface BidItemClickListener {

        /**
         * Typed on DataBean rather than the ListBean items the adapter holds.
         */
        void onItemClick(View v, int postion, BidHolder holder, List<OpenBidBean.DataBean> list);
    }


}

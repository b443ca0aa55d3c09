/*
 * Renders one banner page: createView inflates the layout and keeps its image and title views in
 * fields, and bind fills those same views for a BannerBean item, so bind must follow createView on
 * the same instance. The image loads through Glide with rounded corners, and tapping it opens a
 * detail page in the web view and records a click count.
 */
package com.gardevik.appproduct.adapter;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.banner.BannerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.frament.BaseFragment;
import com.gardevik.appproduct.model.bean.BannerBean;
import com.gardevik.xzhyz.R;

@Keep
public class HomeBannerItem implements BannerAdapter.ViewHolder<BannerBean.DataBean> {
    private ImageView mBannerIV;
    private TextView mTitleTV;

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_home_top_banner, null);
        mBannerIV = (ImageView) view.findViewById(R.id.mBannerIV);
        mTitleTV = (TextView) view.findViewById(R.id.mTitleTV);
        return view;
    }

    @Override
    public void bind(Context context, BannerBean.DataBean s, int position) {
        try {
            // A radius of 16 is given to Glide's RoundedCorners transformation, which measures it
            // in pixels; the banner drawable is used both while loading and when loading fails.
            RoundedCorners roundedCorners = new RoundedCorners(16);
//通过RequestOptions扩展功能
            RequestOptions options = RequestOptions.bitmapTransform(roundedCorners).placeholder(R.drawable.banner)
                    .error(R.drawable.banner);
            String url = "" + s.getImagePath();
            Glide.with(context).load(url).apply(options).into(mBannerIV);
            mTitleTV.setText(s.getDataTitle());
            mBannerIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BaseFragment.isFastDoubleClick()) {// 连续点击处理
                        return;
                    }
                    // A tap does nothing when dataId is null or empty; otherwise it opens the
                    // detail page with fixed title, dataCode, code, detailType and images
                    // parameters and then counts the tap under the key btn_banner.
                    if (s.getDataId() != null && !StringUtils2.isEmpty(s.getDataId())) {
                        WebViewRegistry.getLauncher().open(context, DomainManager.getH5Url(AppConstant.DETAIL) +
                                "?dataId=" + s.getDataId() + "&title=工作动态&dataCode=GZDT&code=1&detailType=1&images=1");

                        UMengManager.getInstance().addClickSuccessNumber("btn_banner");
                    }

                }
            });
        } catch (Exception e) {
            // Any failure while binding is logged with the position, and the page keeps whatever
            // its views already showed.
            Log.e("HomeBannerItem", "bind failed at position " + position, e);
        }
    }
}

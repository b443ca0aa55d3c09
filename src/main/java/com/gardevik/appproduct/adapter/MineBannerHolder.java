/*
 * Fills one banner page per MineBean. It looks up an image, a label and a title view in the
 * inflated layout, then uses the bean's type to pick the label text, the title colour and a local
 * drawable. Glide loads that drawable into the image with rounded corners. Only the type field of
 * the bean is read, and the title view gets a colour but no text here.
 */
package com.gardevik.appproduct.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talrolor.lib.util.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.gardevik.appproduct.model.bean.MineBean;

/**
 * Binds MineBean items into banner pages, using the layout that getLayoutId() returns.
 */
public class MineBannerHolder implements com.zhpan.bannerview.holder.ViewHolder<MineBean> {
       /**
        * Used only as the Glide context, so image requests follow this activity's lifecycle.
        */
       Activity activity;

       public MineBannerHolder(Activity activity) {
              this.activity = activity;
       }

       @Override
       public int getLayoutId() {
              // This layout must contain the scroll, btn_photo and title ids; a missing one makes
              // findViewById return null, and the resulting exception is logged by onBind's catch.
              return com.gardevik.xzhyz.R.layout.item_home_sbh_banner;
       }

       @Override
       public void onBind(View itemView, MineBean data, int position, int size) {
              // Any failure is logged, and the page keeps whatever it showed before.
              try {
                     ImageView scroll = itemView.findViewById(R.id.scroll);

                     TextView btn_photo = itemView.findViewById(cn.talrolor.container.R.id.btn_photo);
                     TextView title = itemView.findViewById(R.id.title);

                     // Type "1" gets the certificate label and a blue title. Every other value
                     // gets the seal label. A null type throws and is logged below.
                     if (data.getType().equals("1")) {
                            btn_photo.setText("移动证书办理");
                            title.setTextColor(Color.parseColor("#6180FD"));

                            // A radius of 1 pixel; the same app_show drawable is shown while
                            // loading and on error.
                            RoundedCorners roundedCorners = new RoundedCorners(1);
                            Glide.with(activity).load(com.gardevik.xzhyz.R.drawable.app_sbh_gz_layer_bg).apply(RequestOptions.bitmapTransform(roundedCorners).placeholder(cn.talrolor.lib.util.R.drawable.app_show)
                                    .error(cn.talrolor.lib.util.R.drawable.app_show)).into(scroll);
                     } else {
                            btn_photo.setText("电子印章制作");
                            title.setTextColor(Color.parseColor("#FF8A6D"));

                            RoundedCorners roundedCorners = new RoundedCorners(1);
                            // Mirrors the type "1" branch, and only the drawable differs.
                            Glide.with(activity).load(com.gardevik.xzhyz.R.drawable.app_sbh_more_icon).apply(RequestOptions.bitmapTransform(roundedCorners).placeholder(cn.talrolor.lib.util.R.drawable.app_show)
                                    .error(cn.talrolor.lib.util.R.drawable.app_show)).into(scroll);
                     }
              } catch (Exception e) {
                     Log.e("MineBannerHolder", "onBind failed at position " + position, e);
              }

       }
}

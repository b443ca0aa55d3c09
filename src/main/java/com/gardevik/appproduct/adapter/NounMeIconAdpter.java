/*
 * Shows a row of circle-cropped app icons in one of two modes that are fixed at construction. In
 * the placeholder mode, a list of strings supplies only the row count, and every row shows the
 * same bundled default icon. In the data mode, each row loads its bean's image URL, with that
 * default icon as the placeholder and the error image. getItemCount and onBindViewHolder both
 * choose their source by the isNull flag.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.gardevik.appproduct.model.bean.AppDataBean;
import com.gardevik.xzhyz.R;

import java.util.List;

@Keep
public class NounMeIconAdpter extends RecyclerView.Adapter<NounMeIconAdpter.NounMeHolder> {

      private Activity context;

      private boolean isEditing;
      private List<AppDataBean> list;
      /**
       * Selects the mode; only the second constructor sets it to true.
       */
      boolean isNull = false;

      /**
       * Only its size is read, and its strings are never shown.
       */
      List<String> nullList;

      /**
       * Leaves nullList null and isNull false, so every count and bind reads list.
       */
      public NounMeIconAdpter(Activity context, List<AppDataBean> list) {
            this.context = context;
            this.list = list;
      }


      /**
       * Leaves list null, so pass true for isNull; with false, getItemCount reads the null list
       * and throws.
       */
      public NounMeIconAdpter(Activity context, List<String> nullList, boolean isNull) {
            this.context = context;
            this.nullList = nullList;
            this.isNull = isNull;
      }

      @NonNull
      @Override
      public NounMeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_noun_icon_me, parent, false);
            NounMeHolder nounHolder = new NounMeHolder(itemView);
            return nounHolder;
      }

      @Override
      public void onBindViewHolder(@NonNull NounMeHolder holder, int position) {


            // The position is ignored here, so for example three strings give three identical
            // default icons.
            if (isNull) {
                  Glide.with(context).load(R.drawable.app_me_zw_icon).apply(RequestOptions.bitmapTransform(new CircleCrop()))
                          .into(holder.item_noun_img);

            } else if (!isNull) {
                  // CircleCrop crops the loaded image to a circle, and the default icon covers
                  // both loading and failure.
                  Glide.with(context).load(list.get(position).getImgUrl()).apply(RequestOptions.bitmapTransform(new CircleCrop()).placeholder(R.drawable.app_me_zw_icon)
                          .error(R.drawable.app_me_zw_icon)).into(holder.item_noun_img);

            }


      }

      @Override
      public int getItemCount() {
            // The count comes from whichever list the chosen constructor filled.
            if (isNull) {
                  return nullList.size();
            }
            return list.size();
      }

      @Keep
      public static class NounMeHolder extends RecyclerView.ViewHolder {
            public ImageView item_noun_img;


            public NounMeHolder(View itemView) {
                  super(itemView);
                  item_noun_img = itemView.findViewById(R.id.item_noun_img);


            }
      }


      private NounMeIconItemClickListener mOnItemClickListener;


      public void setOnItemClickListener(NounMeIconItemClickListener listener) {
            this.mOnItemClickListener = listener;
      }

      public interface NounMeIconItemClickListener {

            /**
             * Receives the bean list; in the placeholder mode the adapter has no such list.
             */
            void onItemClick(View v, int postion, NounMeHolder holder, List<AppDataBean> list);
      }


}

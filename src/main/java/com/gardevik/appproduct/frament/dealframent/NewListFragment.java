/*
 * Fetches the first page of one deal category from the HOMEDEAL endpoint and shows it, or an empty
 * view if nothing comes back. loadDealList runs from initData, from reloadData and from every
 * onResume, so each return to the screen posts the request again. Every outcome of the callback
 * ends in refreshHomeTab, which scrolls the static SbhHomeFrament.viewPager to the top and selects
 * this fragment's page at index 0; WinListFragment does the same with index 1.
 */
package com.gardevik.appproduct.frament.dealframent;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;

import com.gardevik.appproduct.adapter.DealAdpter;
import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.frament.BaseFragment;
import com.gardevik.appproduct.frament.SbhHomeFrament;
import com.gardevik.appproduct.model.bean.DealBean;
import com.gardevik.xzhyz.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 最新交易信息列表
 */

public class NewListFragment extends BaseFragment {

    private SwipeRecyclerView recyclerView;
    private DealAdpter adapter;
    /**
     * emptyLayout and contentLayout are toggled as a pair, so exactly one of them is visible after
     * each response.
     */
    private RelativeLayout emptyLayout, contentLayout;
    private View rootView;

    /**
     * Exposes the list view to callers as a plain View.
     */
    public View getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected int getContentView() {
        return com.gardevik.xzhyz.R.layout.app_fragment_deal_list;
    }

    @Override
    protected void initView(View rootView) {
        this.rootView = rootView;
        recyclerView = (SwipeRecyclerView) rootView.findViewById(R.id.item_msg_roval_unread_tv);
        emptyLayout = (RelativeLayout) rootView.findViewById(cn.valvofen.lib.pay.R.id.personal_type);
        contentLayout = (RelativeLayout) rootView.findViewById(cn.valvofen.lib.pay.R.id.search_close_btn);
        // Unlike refreshHomeTab, there is no null check here, so the static pager must already
        // exist when this view is built.
        SbhHomeFrament.viewPager.selectPage(rootView, 0);
    }

    /**
     * 刷新内部列表并且滚动头部
     */
    public void reloadData(boolean showFirst) {
        // Reloads by delegating to initData, which posts the same page-1 request.
        initData();
    }

    @Override
    protected void initData() {
        loadDealList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches page 1 on every resume, so the list reflects the server each time the screen
        // is shown again.
        loadDealList();
    }

    private void loadDealList() {
        //默认数据类型
        String dataType = "GCJS";
        Map<String, Object> param = new HashMap<>();
        param.put("dataSearch", "");
        param.put("page", 1);
        param.put("pageSize", 10);
        // The body is a hand-built JSON string. Only dataType is spliced in, and page 1 with size
        // 10 is fixed, so at most ten items are shown.
        String paramJson = "{\"dataItemType\":[{\"GGLX\":[\"ZBGG\"]}],\"dataSearch\":\"\",\"dataType\":\""+ dataType+"\",\"page\":1,\"pageSize\":10}";
        Log.d("最新交易信息获取路径", "::" + paramJson);
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl(AppConstant.HOMEDEAL))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, paramJson))
                .setShowLoading(true)
                .tag("getTenderList")
                .setCancelable(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest httpRequest, @NonNull HttpResponse httpResponse) {
                        super.onResponse(httpRequest, httpResponse);
                        // A non-success response shows the empty view and still resets the pager.
                        if (httpResponse.isSuccess()) {
                            if (httpResponse != null) {
                                try {
                                    Log.d("最新交易信息返回数据", httpResponse.content);
                                    DealBean repair = JsonUtils.parseObject(httpResponse.getContent(), DealBean.class);
                                    // A null bean, a null list or an empty list all lead to the
                                    // empty view. A null inner getData() throws, and the catch
                                    // gives the same result.
                                    if (repair == null || repair.getData().getData() == null || repair.getData().getData().size() == 0) {
                                        emptyLayout.setVisibility(View.VISIBLE);
                                        contentLayout.setVisibility(View.GONE);
                                        // Called on every branch, so the pager is reset whether or
                                        // not data arrived.
                                        refreshHomeTab();
                                        //空页面
                                        return;
                                    }
                                    //有数据
                                    emptyLayout.setVisibility(View.GONE);
                                    contentLayout.setVisibility(View.VISIBLE);
                                    showDealList(repair.getData().getData());
                                } catch (Exception e) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    contentLayout.setVisibility(View.GONE);
                                    refreshHomeTab();
                                }
                            }
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.GONE);
                            refreshHomeTab();
                        }
                    }
                }).build();
        request.execute();
    }

    /**
     * Each load builds a new adapter and layout manager, replacing whatever list was shown before.
     */
    private void showDealList(List<DealBean.DataBeanX.DataBean> dataBeanList) {
        adapter = new DealAdpter(getActivity(), dataBeanList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity()) {
            // Vertical scrolling is enabled unconditionally for this list.
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        refreshHomeTab();
    }

    /**
     * 刷新tab滚动位置
     */
    private void refreshHomeTab() {
        // The pager is static and may be null, for example before the host fragment creates it, in
        // which case nothing is reset.
        if (SbhHomeFrament.viewPager != null) {
            SbhHomeFrament.viewPager.scrollToY(0);
            // Index 0 is this fragment's slot, the same index used in initView.
            SbhHomeFrament.viewPager.selectPage(rootView, 0);
        }
    }

}

/*
 * Shows a list of messages that arrive through EventBus and, for events of type "2", posts the
 * unread ones back to the server as read. initView registers the fragment with the default
 * EventBus and sets up the pull-to-refresh layout. onReceiveMessageEvent parses each event's JSON
 * payload, installs a fresh adapter and switches between the list and the no-data page. The
 * register in initView is paired with the unregister in onDestroyView, so events reach the
 * fragment only between those two calls. refreshMessages plays the refresh header and asks
 * MessageManager for the unread count.
 */
package com.gardevik.appproduct.frament;

import android.graphics.Color;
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
import cn.talrolor.lib.util.R;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.StringUtils2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.gardevik.appproduct.adapter.MsgItemAdpter;
import com.gardevik.appproduct.model.bean.MessageHomeBean;
import com.gardevik.appproduct.model.view.MySmartRefreshLayout;
import com.gardevik.appproduct.msg.MessageEvent;
import com.gardevik.appproduct.msg.MessageManager;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.MaterialHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MessageItemFrament extends BaseFragment implements View.OnClickListener {
    private MySmartRefreshLayout refreshLayout;
    private SwipeRecyclerView recyclerView;
    /**
     * Replaced by a new instance each time an event carries a non-empty list; it is not reused or
     * updated in place.
     */
    MsgItemAdpter adapter;
    private RelativeLayout noDataLayout; //无数据时的提示页面


    @Override
    protected int getContentView() {
        return com.gardevik.xzhyz.R.layout.app_fragment_msg_list;
    }


    @Override
    protected void initView(View rootView) {
        // EventBus rejects a second register of the same subscriber, so this must stay balanced
        // with the unregister in onDestroyView.
        EventBus.getDefault().register(this);
        recyclerView = (SwipeRecyclerView) rootView.findViewById(R.id.search_close_btn);
        refreshLayout = (MySmartRefreshLayout) rootView.findViewById(R.id.textinput_counter);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.search_button);
        // The layout manager is set once here; later events only swap the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //刷新
        refreshLayout.setEnableAutoLoadMore(true);
        MaterialHeader materialHeader = new MaterialHeader(getActivity());
        materialHeader.setColorSchemeColors(new int[]{Color.parseColor("#1E73FF")});
        materialHeader.setProgressBackgroundColorSchemeColor(Color.parseColor("#ffffff"));
        refreshLayout.setRefreshHeader(materialHeader);
        refreshLayout.setRefreshFooter(new ClassicsFooter(getActivity()));
        refreshLayout.setEnableRefresh(true);
        // With load-more disabled and no-more-data set, the footer never starts paging, and the
        // load-more listener below only closes it at once.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setNoMoreData(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                Log.d("列表刷新", "加载");
                // Nothing is fetched here; the header just closes after a 300 ms delay, and the
                // list changes only when a MessageEvent arrives.
                refreshLayout.finishRefresh(300);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                Log.d("列表加载", "加载");
                refreshLayout.finishLoadMore(0);
            }
        });


    }

    @Override
    protected void initData() {
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread, and the views are
     * touched directly, so the event must be posted on the main thread.
     */
    @Subscribe
    public void onReceiveMessageEvent(MessageEvent event) {
        try {
            Logger.info(LogModule.HOME, "消息接口数据[%s]", ":"+event.toString());
            // Without an auth token the event is ignored and the views keep their current state.
            if (StringUtils2.isEmpty(UserSession.getAuthToken())) {
                return;
            }
            if (event.getData() != null) {
                // The payload must be a JSON object; a parse failure or a missing object throws
                // and ends in the catch, which shows the no-data page.
                JSONArray noticeList = JSON.parseObject(event.getData()).getJSONArray("secretaryList");
                // A null or empty "secretaryList" leaves the adapter and visibility unchanged;
                // only a null data field switches to the no-data page.
                if (noticeList != null && noticeList.size() > 0) {
                    //有数据
                    noDataLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Converts the fastjson array to beans by round-tripping it through its JSON
                    // string.
                    List<MessageHomeBean> newList = JsonUtils.parseArray(noticeList.toJSONString(), MessageHomeBean.class);
                    Log.d("转化后数据", JsonUtils.toJsonString(newList));
                    //类型为"2"时，把列表中的消息全部标记为已读
                    adapter = new MsgItemAdpter(getActivity(), newList);
                    recyclerView.setAdapter(adapter);
                    // The adapter is set before the read request goes out, so the list shows at
                    // once. A null type throws here and is handled by the catch.
                    if (event.getType().equals("2")) {
                        markMessagesAsRead(newList);
                    }
                }
            } else {
                //无数据
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any parse or type error falls back to the no-data page.
            Logger.info(LogModule.HOME, "消息刷新报错");
            noDataLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * 将列表中未读的消息提交为已读
     */
    private void markMessagesAsRead(List<MessageHomeBean> messageList) {

        // Keeps only messages whose status is not 1. For example, statuses [1, 0, 2] send two
        // items; if every status is 1, the request still goes out with an empty list.
        List<MessageHomeBean> needUpdate = new ArrayList<>();
        for (int i = 0; i < messageList.size() ; i++) {
            if (messageList.get(i).getStatus() != 1) {
                //消息状态不为已读
                needUpdate.add(messageList.get(i));
            }
        }

        // The body has the shape {"userId": ..., "messageList": [...]}, with the beans serialized
        // by JsonUtils.
        Map<String, Object> param = new HashMap<>();
        param.put("userId", UserSession.getUserId());
        param.put("messageList", needUpdate);
        String path =             DomainManager.getApiUrl("/message/updateMessageStatus");
        String paths = JsonUtils.toJsonString(param);
        Log.d("刷新未读消息数量参数",paths+":"+path);
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url(path)
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(
                        ContentType.JSON,
                        paths))
                .setShowLoading(true)
                .tag("updateMessageStatus")

                .setCancelable(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest httpRequest, @NonNull HttpResponse httpResponse) {
                        super.onResponse(httpRequest, httpResponse);
                        // The response is only logged; the statuses of the beans already shown are
                        // not changed locally.
                        if (httpResponse.isSuccess()) {
                            if (httpResponse != null) {
                                try {
                                    Log.d("刷新未读消息数量返回",httpResponse.content);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }).build();
        request.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void refreshMessages(){
        // refreshLayout is assigned in initView, so this must not run before the view exists.
        // autoRefresh only fires the listener above, which reloads nothing.
        refreshLayout.autoRefresh();
        //刷新未读消息数量
        MessageManager.getInstance().requestUnReadMsgCount("2");
    }
    @Override
    public void onClick(View view) {
        if (getIsExecute()) {
            return;
        }
        switch (view.getId()) {

        }
    }
}

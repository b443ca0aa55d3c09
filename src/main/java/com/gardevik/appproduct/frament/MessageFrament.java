/*
 * Shows a message summary screen with a secretary row, a to-do notice row and an approval row.
 * initView binds the views, wires the three rows to click handling and subscribes to the EventBus.
 * onReceiveMessageEvent parses the posted JSON and fills the secretary and approval rows from the
 * first entry of each list plus a count badge. Clicks are debounced through BaseFragment's shared
 * timer, reported as UMeng events, and open the matching message list web page.
 */
package com.gardevik.appproduct.frament;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.textview.BlodTextview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.appproduct.model.bean.MessageHomeBean;
import com.gardevik.appproduct.msg.MessageEvent;
import com.gardevik.xzhyz.R;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MessageFrament extends BaseFragment implements View.OnClickListener {
    private BlodTextview iconText;
    private TextView topText;
    private TextView titleText;
    private ImageView editingImage;
    private TextView wrapperText;
    private TextView shareText;
    private TextView operateText;
    private LinearLayout topEditingLayout;
    private LinearLayout noMeLayout;
    private TextView leftTopText;
    private BlodTextview companyCaText;
    private TextView bidDownText;
    private BlodTextview liveHengText;
    private TextView infoText;
    private LinearLayout rovalLayout;
    private RelativeLayout scrollView;
    private TextView iconGroupText;
    private ImageView operateImage2;
    private ImageView messageImage;

    @Override
    protected int getContentView() {
        return R.layout.crop__activity_crop;
    }

    @Override
    protected void initView(View rootView) {
        // Registered once per inflated root, because BaseFragment runs initView only then; the
        // matching unregister is in onDestroyView.
        EventBus.getDefault().register(this);
        rovalLayout = rootView.findViewById(R.id.app_msg_roval_ll);//小秘书
        scrollView = rootView.findViewById(R.id.scrollView);
        noMeLayout = rootView.findViewById(R.id.app_no_me_ll);//待办通知
        topEditingLayout = rootView.findViewById(R.id.app_top_editing_ll);//审批
        companyCaText = rootView.findViewById(R.id.lib_company_ca_ll);
        bidDownText = rootView.findViewById(R.id.lib_bid_down_rv);//审批消息时间
        leftTopText = rootView.findViewById(R.id.leftTop);//审批消息内容
        infoText = rootView.findViewById(R.id.info);//审批消息数量
        operateImage2 = rootView.findViewById(R.id.layout_toolbar_tv_operate2);
        iconText = rootView.findViewById(R.id.icon);
        topText = rootView.findViewById(R.id.layout_top);
        titleText = rootView.findViewById(R.id.layout_toolbar_tv_title);
        iconGroupText = rootView.findViewById(R.id.icon_group);
        editingImage = rootView.findViewById(R.id.layout_toolbar_tv_editing);
        liveHengText = rootView.findViewById(R.id.lib_live_heng_ll);
        wrapperText = rootView.findViewById(R.id.layout_toolbar_ll_wrapper);//小秘书消息时间
        shareText = rootView.findViewById(R.id.layout_toolbar_iv_share);//小秘书消息内容
        operateText = rootView.findViewById(R.id.layout_toolbar_tv_operate);//小秘书消息数量
        topEditingLayout.setOnClickListener(this);
        rovalLayout.setOnClickListener(this);
        noMeLayout.setOnClickListener(this);
    }

    /**
     * With no thread mode set, EventBus calls this on the posting thread. Since it updates views,
     * the event must be posted from the main thread.
     */
    @Subscribe
    public void onReceiveMessageEvent(MessageEvent event) {
        try {
            Logger.info(LogModule.HOME, "消息接口数据[%s]", ":" + event.toString());
            // With no auth token the event is ignored, and the rows keep their current text.
            if (StringUtils2.isEmpty(UserSession.getAuthToken())) {
                return;
            }
            if (event.getData() != null) {
                JSONObject jsonObject = JSON.parseObject(event.getData());
                // secretaryList feeds the secretary row (shareText, wrapperText, operateText) and
                // approvalList feeds the approval row (leftTopText, bidDownText, infoText). Each
                // row shows only the first entry of its list.
                JSONArray backLogList = jsonObject.getJSONArray("secretaryList");
                JSONArray historyList = jsonObject.getJSONArray("backlogList");
                JSONArray approvalList = jsonObject.getJSONArray("approvalList");
                // The group label is hidden, and the title and top time are set from fixed values
                // rather than from the event data.
                iconGroupText.setVisibility(View.INVISIBLE);
                titleText.setText("恭喜您，您报名的项目：贵州商学院白云新校区二期工程项目礼堂施工，招标人已将您确定为中标人，请关注动态进行后续交易活动。");
                topText.setText(DateUtils.formatDate("2021-5-25 18:00:00"));
                //小秘书消息
                if (backLogList != null && backLogList.size() > 0) {
                    String textInfo = backLogList.getString(0);
                    if (textInfo != null) {
                        MessageHomeBean messageHomeBean = JsonUtils.parseObject(textInfo, MessageHomeBean.class);
                        shareText.setText(messageHomeBean.getMeaagseInfo());
                        wrapperText.setText(DateUtils.formatDate(messageHomeBean.getCreateDate()));
                        Integer backLogNum = jsonObject.getInteger("secretaryNum");
                        // The count is unboxed: secretaryNum 3 shows "3", 0 hides the badge, and a
                        // missing key throws NullPointerException into the catch below, leaving
                        // the text and time already set.
                        if (backLogNum != 0) {
                            operateText.setText(backLogNum + "");
                            operateText.setVisibility(View.VISIBLE);
                        } else {
                            operateText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        operateText.setVisibility(View.INVISIBLE);
                        shareText.setText("暂无消息");
                        wrapperText.setText("");
                    }
                } else {
                    // Like a null first entry, an empty or missing list shows the "暂无消息"
                    // placeholder with an empty time and no badge.
                    operateText.setVisibility(View.INVISIBLE);
                    shareText.setText("暂无消息");
                    wrapperText.setText("");
                }
                //审批消息
                if (approvalList != null && approvalList.size() > 0) {
                    String textInfo = approvalList.getString(0);
                    if (textInfo != null) {
                        MessageHomeBean messageHomeBean = JsonUtils.parseObject(textInfo, MessageHomeBean.class);
                        // approvaNum is unboxed the same way as secretaryNum, so a missing key
                        // also ends in the catch, after the time has already been set.
                        Integer approvaBackLogNum = jsonObject.getInteger("approvaNum");
                        bidDownText.setText(DateUtils.formatDate(messageHomeBean.getCreateDate()));
                        if (approvaBackLogNum != 0) {
                            infoText.setText(approvaBackLogNum + "");
                            infoText.setVisibility(View.VISIBLE);
                        } else {
                            infoText.setVisibility(View.INVISIBLE);
                        }
                        // getBooleanValue gives false for a missing key. The bean text is replaced
                        // by the no-pending-approval placeholder only when userRole is true and
                        // msgStatus is false. For example, when userRole is false the bean text is
                        // shown whatever msgStatus is.
                        boolean userRole = jsonObject.getBooleanValue("userRole");
                        boolean status = jsonObject.getBooleanValue("msgStatus");

                        if (userRole) {
                            if (!status) {
                                leftTopText.setText("暂无待审批消息");
                            } else {
                                leftTopText.setText(messageHomeBean.getMeaagseInfo());
                            }
                        } else {
                            leftTopText.setText(messageHomeBean.getMeaagseInfo());
                        }
                        Logger.info(LogModule.HOME, "审批消息展示[%s] 是否是管理员[%s]", status + "", userRole);
                    } else {
                        infoText.setVisibility(View.INVISIBLE);
                        leftTopText.setText("暂无消息");
                        bidDownText.setText("");
                    }
                } else {
                    infoText.setVisibility(View.INVISIBLE);
                    leftTopText.setText("暂无消息");
                    bidDownText.setText("");
                }
            }
        } catch (Exception e) {
            // Any failure is logged with a fixed message only. The exception itself is not
            // recorded, and the rows keep whatever was set before it was thrown.
            Logger.info(LogModule.HOME, "消息刷新报错");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in initView, so the bus stops delivering events to this
        // fragment once its view is torn down.
        EventBus.getDefault().unregister(this);
    }


    @Override
    protected void initData() {

    }

    /**
     * Does nothing; the rows change only through onReceiveMessageEvent.
     */
    public void refresh() {
    }


    @Override
    public void onClick(View v) {
        // getIsExecute also stamps the shared click time, so an accepted click here blocks clicks
        // in every BaseFragment for 1,200 ms.
        if (getIsExecute()) {//防止过快崩溃
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        // Each row records a UMeng page_message event with its content type and source page, then
        // opens the message list web page with that row's title in the query. An unmatched id does
        // nothing beyond the debounce.
        switch (v.getId()) {
            case R.id.app_msg_roval_ll:
                map.put("ContentType", "小秘书");
                map.put("SourcePage", "消息");
                UMengManager.getInstance().addClickTypeSuccessNumber("page_message", map);
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url("/message/list?title=" + "小秘书"));

                break;
            case R.id.app_no_me_ll:
                map.put("ContentType", "待办通知");
                map.put("SourcePage", "消息");
                UMengManager.getInstance().addClickTypeSuccessNumber("page_message", map);
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url("/message/list?title=" + "项目待办通知"));

                break;

            //审批
            case R.id.app_top_editing_ll:

                map.put("ContentType", "审批");
                map.put("SourcePage", "消息");
                UMengManager.getInstance().addClickTypeSuccessNumber("page_message", map);
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url("/message/list?title=" + "审批"));
                //点击数
                HashMap<String, String> map2 = new HashMap<>();
                // The approval row also records a separate btn_apprpval_entry event with its own
                // map, so the two events carry different attributes.
                map2.put("SourcePage", "消息-审批列表");
                UMengManager.getInstance().addClickTypeSuccessNumber("btn_apprpval_entry", map2);
                break;
        }

    }


}

package cn.talrolor.lib.umeng.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * <p>业务描述： 微信回调的页面</p>
 */
public class WXEntryActivity extends WXCallbackActivity {
}

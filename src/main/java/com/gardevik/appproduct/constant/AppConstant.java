/*
 * Holds relative path strings: in-app page routes, some already carrying query parameters, and
 * paths named like service calls. Every member is a static String, but only DEFAULT_PORTAL_PATH is
 * final. Any code can reassign the rest at runtime, and every later reader then sees the new
 * value.
 */
package com.gardevik.appproduct.constant;

import android.support.annotation.Keep;

/**
 * Keep tells the shrinker not to remove or rename this class or its members during minification.
 */
@Keep
public class AppConstant {
    /**
     * Hash-style route whose wv_style value is already percent-encoded, so it must not be encoded
     * again when used; a second pass would turn each % into %25.
     */
    public static final String DEFAULT_PORTAL_PATH = "/#/distribute?wv_style=%7B%22navbar%22%3A%20%7B%22visiable%22%3A%20false%7D%7D&wv_immersive=true";

    /**
     * Routes that already contain a '?' query, such as PATH_CA_DEAL, PATH_WITNESS or PATH_RECORD,
     * need any further parameters appended with '&', not a second '?'.
     */
    public static String PATH_CA = "/certificate/list";
    public static String PATH_CA_DEAL = "/certificateDeal/select?type=caDealSelect";
    public static String PATH_CA_RECORD = "/certificateUse?wv_immersive=true";//使用记录

    public static String PATH_STAMP = "/seal";
    public static String PATH_STAMP_DEAL = "/sealDeal/select?type=select";
    public static String PATH_DEAL = "/trading";

    public static String PATH_GUIDE = "/guide";
    public static String PATH_NEWS = "/news/list";

    //首页-通知公告
    public static String PATH_HOME_NOTICE = "/comprehensive?code=1&active=1";
    //综合消息
    public static String PATH_COMPREHENSIVE = "/comprehensive";

    public static String PATH_NO_AUTH = "/authentication?wv_immersive=true";
    public static String PATH_HALL = "/bidding";            //大厅
    public static String PATH_BID = "/bid";                 //投标中心
    public static String PATH_PASS = "/approval";           //跳转到审批
    public static String PATH_WITNESS = "/projectWitness?type=projectWitness";     //现场见证
    public static String PATH_BOND = "/bond";               //保证金
    public static String PATH_LEAVE = "/leave?type=leave";                 //电子留痕
    public static String PATH_PROJECT = "/project";         //项目查询
    public static String PATH_ORDER = "/order";
    public static String PATH_TEAM = "/memberManage";       //成员管理
    public static String PATH_COMPETION = "/competition";   //竞标管理
    public static String PATH_BID_HALL = "/bidding/hall";
    public static String PATH_RECORD = "/record?type=record"; //电子留痕
    public static String PATH_UPDATE_NOTIFY_TOKEN = "/user/updatePushToken";

    //消息汇总
    public static String MESSAGE_SUMMARY_PATH = "/notification/getNotificationSummary";

    public static String PATH_SETTING = "/setting"; //设置
    public static String PATH_ABOUT = "/bowout?type=about"; //退出登录


    public static String DETAIL="/detail";
    //		作为大屏身份登录
    public static String PORTVERIFY="/single/singlePortVerify";
    //    首页的公告
    public static String HOMEMARQUEE="/complex/getNoticeCarousels";
    //    首页banner图
    public static String HOMEBANNER="/complex/getNewsCarousels";
    //    首页去参与
    public static String HOMEBID="/openbid/getNowOpenBids";
    /**
     * Holds the same string as HOMEBID but is a separate non-final field, so reassigning one
     * leaves the other unchanged.
     */
    public static String HOMESBHBID="/openbid/getNowOpenBids";
    public static String USERCOMMON="/cuser/getMyUserById";
    public static String HOMEDEAL="/tender/getTenderMessage";
    public static String SAVEREGID="/mi-push/saveMiRegId";
    public static String HOMEOPENBID="/bidopening/getHomeMyBid";
    public static String LIVEBIDSTATUS="/mbocache/getBidNowStatus";
    public static String COLLECTED="/collect";
    //    我的里面的
    public static String MINEINFO="/mine/info";
    public static String MINEACCOUNT="/account";
    public static String MINEPUSH="/message/setting";
    public static String MINEHELP="/help";
    public static String MINEABOUT="/about";

    /**
     * S_HELP, S_ABOUT and S_MESSAGE hold the same strings as MINEHELP, MINEABOUT and MINEPUSH, but
     * each is its own field, so a reassignment made through one name is not seen through the
     * other.
     */
    public static String S_HELP="/help";
    public static String S_ABOUT="/about";
    public static String S_MESSAGE="/message/setting";
    public static String NOUNSAVE="/usermoreapp/saveOrUpApp";
    public static String NOUNAPPLIST="/usermoreapp/getAppList";
    public static String LIVEBIDUPFILESTATUS="/bidopening/getFileStatus";

}

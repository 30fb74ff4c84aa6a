/*
 * Holds the preference keys for message alerts and the server addresses, all of which are built on
 * HOST.
 */
package com.drasavio.app.util;

public class Config {

    //消息提醒设置
    public static final String MSG_WARNING = "msg_warning";
    public static final String MSG_SHAKE = "msg_shake";

    //服务器地址(本机的替身服务器,见README)
    public static final String HOST = "http://127.0.0.1:8765";
    /**
     * AppTest starts its stub server on HOST's port, where these paths are served.
     */
    public static final String SHOP_URL = HOST + "/shop.html";//商城页面
    public static final String DETECT_URL = HOST + "/detect";//人脸检测
    public static final String ACCOUNT_URL = HOST + "/account";//账号服务
}

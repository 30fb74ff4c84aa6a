/*
 * Sends a map of fields as a URL-encoded form to the account service and returns the reply text.
 */
package com.drasavio.app.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class CheckUserFaceLogin {

    /**
     * 以表单提交参数到账号服务,返回结果;网络失败时返回空串
     */
    public static String checkUser(LinkedHashMap<String, String> map) {
        try {
            StringBuilder form = new StringBuilder();
            // Keys and values are encoded in map order and joined with &, so cmd=compareFaceImg
            // followed by pid=1001 gives cmd=compareFaceImg&pid=1001.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return DetectHttpUtil.post(Config.ACCOUNT_URL, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}

/*
 * Collects a login, logout or quit result through setters and serializes it with objToStr. The
 * output is the flat JSON string passed to the game's callbacks. Only isGuest can be read back;
 * the other fields are seen only in the serialized text.
 */
package com.pritatix.sdk.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录、登出、退出结果（回调给游戏的 json）
 */
public class LoginBackBean {

    private String status;

    private String memo;

    private String userId;

    private String channelNo;

    private String game;

    private String userName;

    private String statusCode;

    private String bind;

    private String token;

    private String timestamp;

    private String abTest;

    private String thirdImageUrl;

    /**
     * The only field with a getter, so callers can read the guest flag before serializing.
     */
    private String isGuest;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setAbTest(String abTest) {
        this.abTest = abTest;
    }

    public void setThirdImageUrl(String thirdImageUrl) {
        this.thirdImageUrl = thirdImageUrl;
    }

    public String getIsGuest() {
        return isGuest;
    }

    public void setIsGuest(String isGuest) {
        this.isGuest = isGuest;
    }

    /**
     * 转为 json 字符串，未设置的字段为 ""
     */
    public String objToStr() {
        JSONObject json = new JSONObject();
        try {
            // Every key is written, with null mapped to an empty string, so the game can read any
            // field without a presence check. A bean with only status set yields that status plus
            // twelve keys mapped to "".
            json.put("status", status == null ? "" : status);
            json.put("memo", memo == null ? "" : memo);
            json.put("userId", userId == null ? "" : userId);
            json.put("channelNo", channelNo == null ? "" : channelNo);
            json.put("game", game == null ? "" : game);
            json.put("userName", userName == null ? "" : userName);
            json.put("statusCode", statusCode == null ? "" : statusCode);
            json.put("bind", bind == null ? "" : bind);
            json.put("token", token == null ? "" : token);
            json.put("timestamp", timestamp == null ? "" : timestamp);
            json.put("abTest", abTest == null ? "" : abTest);
            json.put("thirdImageUrl", thirdImageUrl == null ? "" : thirdImageUrl);
            json.put("isGuest", isGuest == null ? "" : isGuest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

/*
 * Plain mutable record of a signed-in user with eighteen fields. All are strings except the int
 * channelType. Each has a getter and setter with no validation, so any value set is returned
 * unchanged.
 */
package com.pritatix.sdk.bean;

/**
 * 用户信息：自有账号，或渠道登录的第三方用户
 */
public class UserBean {

    private String username;

    /**
     * Kept apart from userId, though ChannelSdkBase.loginSuccessNotify fills the outgoing sid key
     * from userId.
     */
    private String sid;

    private String userId;

    /**
     * Free-form text; the bean does not check it against the status constants used by the login
     * flow.
     */
    private String status;

    private String token;

    private String bind;

    /**
     * Defaults to 0 when never set. ChannelSdkBase puts its own mChannelType into the channelType
     * bundle key for verified logins.
     */
    private int channelType;

    private String nickName;

    private String thirdImageUrl;

    /**
     * Held as text rather than a boolean, so callers compare strings.
     */
    private String isFast;

    private String timestamp;

    private String abTest;

    private String cmtBirth;

    private String cid;

    private String game;

    private String channelNo;

    private String media;

    private String userpwd;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getThirdImageUrl() {
        return thirdImageUrl;
    }

    public void setThirdImageUrl(String thirdImageUrl) {
        this.thirdImageUrl = thirdImageUrl;
    }

    public String getIsFast() {
        return isFast;
    }

    public void setIsFast(String isFast) {
        this.isFast = isFast;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAbTest() {
        return abTest;
    }

    public void setAbTest(String abTest) {
        this.abTest = abTest;
    }

    public String getCmtBirth() {
        return cmtBirth;
    }

    public void setCmtBirth(String cmtBirth) {
        this.cmtBirth = cmtBirth;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getUserpwd() {
        return userpwd;
    }

    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
    }
}

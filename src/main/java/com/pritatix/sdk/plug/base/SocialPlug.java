/*
 * Defines the social plug contract: share must be implemented, while invite and request do nothing
 * unless overridden. The two parse helpers turn the caller's JSON into ShareBean or InviteBean.
 * Both return null for blank input or JSON that fails to parse, so subclasses must check for null
 * before using a bean.
 */
package com.pritatix.sdk.plug.base;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;

/**
 * 社交类插件：分享、邀请、请求，结果以JSON回调
 */
public abstract class SocialPlug extends PlugBase {

    public abstract void share(String data, Callable<String> callable);

    public void invite(String data, Callable<String> callable) {
    }

    public void request(String data, Callable<String> callable) {
    }

    /**
     * 解析分享数据，数据错误返回null
     */
    protected ShareBean parseShareBean(String json) {
        // A blank string returns null without calling the parser.
        if (PreCheck.isAnyBlank(json)) {
            return null;
        }
        // A parse exception is printed and swallowed, and the method then returns null.
        try {
            return JsonUtil.getInstance().fromJson(json, ShareBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析邀请数据，数据错误返回null
     */
    protected InviteBean parseInviteBean(String json) {
        if (PreCheck.isAnyBlank(json)) {
            return null;
        }
        try {
            return JsonUtil.getInstance().fromJson(json, InviteBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 分享数据：type 为 text、link、photo、video、medium
     */
    public static class ShareBean {
        /**
         * The beans have no setters, so their fields are filled only by parsing.
         */
        private String type;
        private String linkUrl;
        private String photoUri;
        private String videoUri;
        private String description;

        public String getType() {
            return type;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getPhotoUri() {
            return photoUri;
        }

        public String getVideoUri() {
            return videoUri;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * 邀请数据
     */
    public static class InviteBean {
        /**
         * An InviteBean can hold null fields when the JSON omits them.
         */
        private String appLinkUrl;
        private String previewImageUrl;

        public String getAppLinkUrl() {
            return appLinkUrl;
        }

        public String getPreviewImageUrl() {
            return previewImageUrl;
        }
    }
}

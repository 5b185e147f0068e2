/*
 * Singleton hook that receives the login JSON before it goes on to the game; loginCallBackFilter
 * returns its input unchanged.
 */
package com.pritatix.sdk.filter;

/**
 * 登录结果发给游戏前的过滤
 */
public class CommonFilter {

    /**
     * The instance is created once, on the first getInstanse call, through JVM class
     * initialization.
     */
    private static class CommonFilterHolder {
        private static final CommonFilter INSTANCE = new CommonFilter();
    }

    public static CommonFilter getInstanse() {
        return CommonFilterHolder.INSTANCE;
    }

    private CommonFilter() {
    }

    public String loginCallBackFilter(String loginJson) {
        return loginJson;
    }
}

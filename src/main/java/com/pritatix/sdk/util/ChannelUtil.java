/*
 * Maps a numeric channel type to the channel name used as the key of the channel map.
 */
package com.pritatix.sdk.util;

/**
 * 渠道工具类
 */
public class ChannelUtil {

    /**
     * 渠道类型对应的渠道名（渠道 map 的 key）：1 Googleplay，2 Facebook，4 Twitter，其他为自有账号 Pritatix
     */
    public static String getChannelName(int channelType) {
        switch (channelType) {
            case 1:
                return "Googleplay";
            case 2:
                return "Facebook";
            case 4:
                return "Twitter";
            // Every other value falls here, for example 3, 0 or -1 all give "Pritatix".
            default:
                return "Pritatix";
        }
    }
}

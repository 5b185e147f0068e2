/*
 * Opens the privacy policy page through License's flow, using protocol type 1.
 */
package com.pritatix.sdk.plug;

/**
 * 打开隐私政策页面
 */
public class Privacy extends License {

    @Override
    protected int protocolType() {
        return 1;
    }
}

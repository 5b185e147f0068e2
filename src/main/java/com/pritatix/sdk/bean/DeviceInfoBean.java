package com.pritatix.sdk.bean;

/**
 * 设备信息
 */
public class DeviceInfoBean {
}

/*
 * Pairs a permission name with its description; neither field has an accessor.
 */
package com.pritatix.sdk.bean;

/**
 * 权限说明（assets/permissions.json 中每个权限的 name、desc）
 */
public class PrivacyPermissionBean {

    private String name;

    private String desc;
}

/*
 * Pairs a language code with its display name, set only through the constructor.
 */
package com.pritatix.sdk.bean;

/**
 * 可选语言：语言代码与名称
 */
public class LanguageTypeBean {

    private String code;

    private String name;

    public LanguageTypeBean(String code, String name) {
        this.code = code;
        this.name = name;
    }
}

/*
 * Holds the server-delivered SDK configuration. It carries base URLs for the login, pay, account,
 * kernel, log, help, forum and language services, plus two backup login and two backup pay URLs.
 * It also has two flag strings and arrays of name/value Config entries. Only token can be set
 * through the class; the other fields are read through getters.
 */
package com.pritatix.sdk.bean;

/**
 * 服务端 sdk 配置
 */
public class SdkConfig {

    /**
     * 配置项：name 与 value（channels、plugs、payWays 的 value 为 json 文本）
     */
    public static class Config {

        private String name;

        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Has the only setter in the class, so the token can be replaced after the rest of the config
     * is loaded.
     */
    private String token;

    private String payUrl;

    private String loginUrl;

    private String accountUrl;

    private String kernelUrl;

    private String logUrl;

    private String helpUrl;

    private String bbsUrl;

    private String backupLoginUrl1;

    private String backupLoginUrl2;

    private String backupPayUrl1;

    private String backupPayUrl2;

    private String recordBattery;

    private String checkSim;

    private String languageUrl;

    /**
     * Array fields stay null when the configuration omits them, so callers check for null before
     * iterating.
     */
    private Config[] urlApis;

    private Config[] channels;

    private Config[] plugs;

    private Config[] payWays;

    private Config[] resValues;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getAccountUrl() {
        return accountUrl;
    }

    public String getKernelUrl() {
        return kernelUrl;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getBbsUrl() {
        return bbsUrl;
    }

    public String getBackupLoginUrl1() {
        return backupLoginUrl1;
    }

    public String getBackupLoginUrl2() {
        return backupLoginUrl2;
    }

    public String getBackupPayUrl1() {
        return backupPayUrl1;
    }

    public String getBackupPayUrl2() {
        return backupPayUrl2;
    }

    public String getRecordBattery() {
        return recordBattery;
    }

    public String getCheckSim() {
        return checkSim;
    }

    public String getLanguageUrl() {
        return languageUrl;
    }

    public Config[] getUrlApis() {
        return urlApis;
    }

    public Config[] getChannels() {
        return channels;
    }

    public Config[] getPlugs() {
        return plugs;
    }

    public Config[] getPayWays() {
        return payWays;
    }

    public Config[] getResValues() {
        return resValues;
    }
}

/*
 * Generic server reply holding a status string and a message, both null until set.
 */
package com.pritatix.sdk.bean;

/**
 * 通用结果 {status, message}
 */
public class BaseBean {

    private String status;

    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

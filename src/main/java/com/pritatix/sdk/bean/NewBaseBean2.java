/*
 * Read-only generic reply: status and message plus a payload of type T, exposed only through
 * getters.
 */
package com.pritatix.sdk.bean;

/**
 * 通用结果 {status, message, data}
 */
public class NewBaseBean2<T> {

    private String status;

    private String message;

    private T data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}

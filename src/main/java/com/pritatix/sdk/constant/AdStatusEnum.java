/*
 * Maps the ad event codes 1 to 10 to named constants, and back from a code to its constant.
 */
package com.pritatix.sdk.constant;

/**
 * 广告事件状态（游戏传入的编号）
 */
public enum AdStatusEnum {

    START(1),
    SHOW(2),
    COMPLETE(3),
    GAMEREWARD(4),
    CLOSE(5),
    ERROR(6),
    CLICK(7),
    LOAD(8),
    LOADSUCCESS(9),
    SDKREWARD(10);

    private final int status;

    AdStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Linear scan over all constants; e.g. getByStatus(3) gives COMPLETE, while null or an unknown
     * code such as 11 gives null.
     */
    public static AdStatusEnum getByStatus(Integer status) {
        if (status == null) {
            return null;
        }
        for (AdStatusEnum item : values()) {
            if (item.status == status) {
                return item;
            }
        }
        return null;
    }
}

/*
 * Sends charge log reports and retries the ones the server rejects. getInstance returns one
 * instance built lazily through a holder class, and its constructor creates the single-thread
 * executor that runs each attempt. An attempt posts through HttpUtils.asyncPost and decides in the
 * callback: a blank reply stops, "success" is logged, and any other reply queues another attempt
 * with one fewer retry left.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import com.pritatix.sdk.callback.Callable;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChargeLogReportUtils {

    public static final String CHARGE_REPORT_URL = "/log/chargeLogReport.do";

    /**
     * Static but assigned in the private constructor, which only the holder calls, so it is set
     * once, on the first getInstance call.
     */
    private static ExecutorService mExecutor;

    /**
     * Retries after the first attempt: with 3, a report that keeps failing is posted up to four
     * times, with times 3, 2, 1 and 0.
     */
    private static final int TIMES_PUSH = 3;

    private void doReport(final Context context, final String url, final Map<String, Object> params, final String game, final int times) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpUtils.asyncPost(url, params, new Callable<String>() {
                    @Override
                    public void call(String result) {
                        // A blank reply ends the chain with no retry, unlike a reply that is
                        // present but not "success".
                        if (PreCheck.isAnyBlank(result)) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "chargeReport report result is null ! ");
                            return;
                        }
                        if ("success".equals(result)) {
                            // 日志上报成功
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "chargeReport report success");
                        } else {
                            // 日志上报失败
                            if (times < 1) {
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "chargeReport report fail " + times);
                                return;
                            }
                            // Each retry is a new task on the same executor, queued behind pending
                            // reports, and it reposts the same params map.
                            doReport(context, url, params, game, times - 1);
                        }
                    }
                });
            }
        });
    }

    public static ChargeLogReportUtils getInstance() {
        return ChargeLogReportUtilHolder.INSTANCE;
    }

    private static class ChargeLogReportUtilHolder {
        /**
         * The JVM initializes this holder only on first access from getInstance, so the instance
         * and executor are created once and only when needed.
         */
        private static final ChargeLogReportUtils INSTANCE = new ChargeLogReportUtils();
    }

    public void report(Context context, String url, Map<String, Object> params, String game) {
        doReport(context, url, params, game, TIMES_PUSH);
    }


    private ChargeLogReportUtils() {
        mExecutor = Executors.newSingleThreadExecutor();
    }
}

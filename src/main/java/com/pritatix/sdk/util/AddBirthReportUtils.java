/*
 * Sends a user's birth value to a server with a bounded retry, and keeps a local list of payloads
 * that failed to upload. report starts doReport with a budget of TIMES_PUSH. Each attempt is
 * queued on a single-thread executor, and its async response either ends with one message to the
 * callback or queues another attempt with the budget lowered by one. getAddBirthReportParams
 * builds the signed parameters. saveFailData, getFailData and cleanFailData share one JSON list
 * stored under key "fail_report_data" in the "oversea_birth_year_choose_file" preferences.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddBirthReportUtils {
    /**
     * Retry budget, not attempt count: attempts run with 3, 2, 1 and 0 left, so one report makes
     * at most four requests before "fail 3 times".
     */
    private static final int TIMES_PUSH = 3;
    /**
     * Static but set in the private constructor, which the holder runs once, so all reports share
     * one worker thread that orders when each asyncPost call is issued.
     */
    private static ExecutorService mExecutor;

    private AddBirthReportUtils() {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    private static class AddBirthReportUtilHolder {
        private static final AddBirthReportUtils INSTANCE = new AddBirthReportUtils();
    }

    public static AddBirthReportUtils getInstance() {
        return AddBirthReportUtilHolder.INSTANCE;
    }

    /**
     * The callback gets at most one final message ("success", "record is exist , success ", "fail"
     * or "fail 3 times"); attempts that lead to a retry never call it.
     */
    private void doReport(final String url, final Map<String, Object> params, final Callable<String> callable, final int times) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpUtils.asyncPost(url, params, new Callable<String>() {
                    @Override
                    public void call(String result) {
                        // A blank body fails at once without using the retry budget.
                        if (PreCheck.isAnyBlank(result)) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "addBirth report result is null ! ");
                            if (callable != null) {
                                callable.call("fail");
                            }
                            return;
                        }
                        /**
                         * 如果返回的结果是"您当前网络不佳，请稍后再试"
                         * 则再次请求 最多重试3次
                         */
                        if (result.contains("您当前网络不佳，请稍后再试")){
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "addBirth report network weak ! ");
                            // With times at 0 the budget is spent; otherwise the same url and
                            // params are queued again.
                            if (times < 1){
                                if (callable != null) {
                                    callable.call("fail 3 times");
                                }
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "addBirth report network weak fail "+ times);
                                return;
                            }else {
                                doReport(url,params,callable, times - 1);
                            }
                            return;
                        }
                        // 解析返回状态
                        try {
                            Map<String, Object> resultMap = JsonUtil.fromJson(result);
                            String status = String.valueOf(resultMap.get("status"));
                            if (!PreCheck.isAnyBlank(status)) {
                                // "1" is a fresh success and "70013" means the record already
                                // exists, which is also treated as success; any other status
                                // spends one retry.
                                if ("1".equals(status)) {
                                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "addBirth report success");
                                    if (callable != null) {
                                        callable.call("success");
                                    }
                                } else if ("70013".equals(status)){
                                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "addBirth report success 70013");
                                    if (callable != null) {
                                        callable.call("record is exist , success ");
                                    }
                                }else {
                                    if (times < 1) {
                                        if (callable != null) {
                                            callable.call("fail 3 times");
                                        }
                                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "addBirth report fail " + times);
                                        return;
                                    } else {
                                        doReport(url, params, callable, times - 1);
                                    }
                                }
                            } else {
                                // A blank status is only logged: there is no retry and no
                                // callback, so the caller hears nothing.
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "add birth report result is error !");
                            }
                        } catch (Exception e) {
                            // Unparseable JSON fails at once without retrying.
                            e.printStackTrace();
                            if (callable != null) {
                                callable.call("fail");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Signs with the lowercased MD5 of username, birth and a constant joined with no separator; a
     * null userBean signs with an empty username. Returns null if building throws.
     */
    public static Map<String, Object> getAddBirthReportParams(Context context, String birth, UserBean userBean) {
        try {
            Map<String,Object> params = new HashMap<>();
            String username = "";
            if (userBean != null) {
                username = userBean.getUsername();
            }

            String sign = MD5Util.getMd5(username + birth + BaseConstantUtil.G_1);
            if (!PreCheck.isAnyBlank(sign)) {
                sign = sign.toLowerCase();
            }

            params.put("username", username);
            params.put("birth", birth);
            params.put("sign", sign);
            return params;
        }catch (Exception e){
            e.printStackTrace();
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "addbirth report 参数生成错误");
            return null;
        }
    }

    /**
     * Each call starts with the full budget of TIMES_PUSH retries.
     */
    public void report(String url, Map<String, Object> params , Callable<String> callable){
        doReport(url,params,callable, TIMES_PUSH);
    }

    /**
     * 保存获取到但是上传出错的数据 file = oversea_birth_year_choose_file | key = fail_report_data
     * json：
     *          List(String) -> [string,string...]
     */
    public void saveFailData(Context context, String data){
        if (PreCheck.isAnyBlank(data)) return;
        try {
            // Read-modify-write of the whole list: the stored JSON is parsed, data is appended and
            // the list is written back, so entries pile up until cleanFailData runs. Duplicates
            // are kept.
            String record = (String) SharedPreferencesUtil.get(context, "oversea_birth_year_choose_file",
                    "fail_report_data", "");

            List<String> recordList = null;
            if (!PreCheck.isAnyBlank(record)){
                recordList = JsonUtil.getInstance().fromJson(record, new TypeToken<List<String>>(){}.getType());
            }
            // Covers both a missing record and a parse that yields null.
            if (recordList == null) {
                recordList = new ArrayList<>();
            }
            recordList.add(data);
            String recordNow = new Gson().toJson(recordList);
            BaseUtil.logDebugMsg(ConstantUtil.TAG, " addbirth setFailData: data = " +  recordNow);

            SharedPreferencesUtil.put(context, "oversea_birth_year_choose_file",
                    "fail_report_data", recordNow);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * return  null 表示此时无失败数据，或者获取过程中出错
     */
    public List<String> getFailData(Context context){
        List<String> recordList = null;
        try {
            String record = (String) SharedPreferencesUtil.get(context, "oversea_birth_year_choose_file",
                    "fail_report_data", "");

            // A blank record, including the "" written by cleanFailData, leaves the result null
            // rather than an empty list.
            if (!PreCheck.isAnyBlank(record)){
                recordList = JsonUtil.getInstance().fromJson(record, new TypeToken<List<String>>(){}.getType());
            }
        }catch (Exception e){
           e.printStackTrace();
        }
        return recordList;
    }

    /**
     * Clears by storing an empty string instead of removing the key; both readers treat a blank
     * record as no data.
     */
    public void cleanFailData(Context context){
        SharedPreferencesUtil.put(context,
                "oversea_birth_year_choose_file",
                "fail_report_data", "");
    }
}

/*
 * Shares text, a link or a local image to other apps through an ACTION_SEND intent once a
 * permission request is granted. init stores the context and registers for activity callbacks.
 * share stores the callback and requests permission with request code 256. On grant, it checks
 * that at least one of two packages is installed, parses the parameter into a ShareBean and starts
 * the intent. Each path reports to the stored callback a JSON string whose status is "1" after the
 * intent starts, "2" for no app, "3" for bad parameters, "4" for an exception or "5" for a missing
 * image. The lifecycle hooks do nothing.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.SocialPlug;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PermissionUtil;
import com.pritatix.sdk.util.ResUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LineinsSocial extends SocialPlug implements PlugManager.IActivityActionListener {
    /**
     * The grant handler reads this field, not the callable argument. So a second share before the
     * first grant reports both results to the second callback.
     */
    private Callable<String> mShareCallable;
    /**
     * Must be an Activity, because share casts it for the permission request.
     */
    private Context mActivity;


    @Override
    public void init(Context context) {
        PlugManager.getInstance().registerActivityActionListener(this);
        mActivity = context;
    }

    @Override
    public void share(final String param, final Callable<String> callable) {
        this.mShareCallable = callable;

        // The cast throws before any callback if init was given a non-Activity context, and the
        // exception reaches share's caller.
        PermissionUtil.requestPermission((Activity) mActivity,
                256, ResUtil.getString(mActivity, "lt_request_permission_msg"), new PermissionUtil.PermissionGrant() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        Map<String,Object> responseMaps = new HashMap<>();
                        try{
                            // Stops only when both packages are missing; either one being
                            // installed is enough to continue.
                            if(!ApkUtil.hasInstallApp(mActivity, "jp.naver.line.android") && !ApkUtil.hasInstallApp(mActivity, "com.instagram.android")){
                                Toast.makeText(mActivity, ResUtil.getString(mActivity, "lt_no_line_ins_app"), Toast.LENGTH_LONG).show();

                                responseMaps.put("status","2");
                                responseMaps.put("message","未安装Line或者ins");
                                mShareCallable.call(JsonUtil.getInstance().toJson(responseMaps));
                                return;
                            }

                            SocialPlug.ShareBean shareBean = parseShareBean(param);
                            if (shareBean == null) {
                                Toast.makeText(mActivity, ResUtil.getString(mActivity, "lt_data_format_msg"), Toast.LENGTH_LONG).show();
                                responseMaps.put("status","3");
                                responseMaps.put("message","参数解析异常");
                                mShareCallable.call(JsonUtil.getInstance().toJson(responseMaps));

                                return;
                            }

                            Intent lineinsIntent = new Intent(Intent.ACTION_SEND);

                            String shareType = shareBean.getType();
                            // Text and link shares differ only in which bean field fills
                            // EXTRA_TEXT.
                            if ("text".equals(shareType)) {
                                lineinsIntent.setType("text/plain");
                                lineinsIntent.putExtra(Intent.EXTRA_TEXT, shareBean.getDescription());

                                mActivity.startActivity(lineinsIntent);

                            } else if ("link".equals(shareType)) {
                                lineinsIntent.setType("text/plain");
                                lineinsIntent.putExtra(Intent.EXTRA_TEXT, shareBean.getLinkUrl());
                                mActivity.startActivity(lineinsIntent);

                            } else if ("photo".equals(shareType)) {
                                lineinsIntent.setType("image/*");
                                // Null when the path does not exist, is not a file, or cannot be
                                // converted.
                                Uri photoUri = getImageContentUri(mActivity, shareBean.getPhotoUri());
                                if (photoUri == null) {
                                    responseMaps.put("status","5");
                                    responseMaps.put("message","图片解析失败");

                                    Toast.makeText(mActivity, "photo is not exists", Toast.LENGTH_LONG).show();
                                    mShareCallable.call(JsonUtil.getInstance().toJson(responseMaps));

                                    return;
                                }
                                BaseUtil.logDebugMsg("com.pritatix.sdk.oversea", "分享图片地址为：" + photoUri.toString());
                                lineinsIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                                // Only content URIs, which come from FileProvider on API 24 and
                                // later, need the read grant. File URIs from older versions carry
                                // none.
                                if (photoUri.toString().startsWith("content")) {
                                    lineinsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                mActivity.startActivity(lineinsIntent);
                            }

                            // Status "1" means the intent was started, not that the receiving app
                            // finished the share.
                            responseMaps.put("status","1");
                            responseMaps.put("message","分享成功");
                            mShareCallable.call(JsonUtil.getInstance().toJson(responseMaps));

                        } catch (Exception e) {
                            responseMaps.put("status","4");
                            responseMaps.put("message","分享异常：" +e.getMessage());
                            mShareCallable.call(JsonUtil.getInstance().toJson(responseMaps));
                            e.printStackTrace();
                        }
                    }
                }, 1);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns null for a null path, a missing path or a directory. From API 24 on, a file URI
     * cannot be handed to another app, so a FileProvider URI is built instead. Its authority,
     * package name plus ".lineins.fileprovider", must match a provider declared in the manifest
     * whose paths cover the file. Otherwise getUriForFile throws, which is caught here and returns
     * null.
     */
    public static Uri getImageContentUri(Context context, String absPath) {
        try {
            File imageFile = new File(absPath);
            if (!imageFile.exists() || !imageFile.isFile()) {
                return null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = context.getPackageName() + ".lineins.fileprovider";
                return FileProvider.getUriForFile(context, authority, imageFile);
            } else {
                return Uri.fromFile(imageFile);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}

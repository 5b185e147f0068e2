/*
 * Shares text, a link or a local image by starting an ACTION_SEND intent, and reports the outcome
 * as a JSON map with "status" and "message" keys. init stores the context and registers with
 * PlugManager for activity callbacks, all of which are empty here. share keeps the callback, asks
 * PermissionUtil for a permission with request code 256, and only in the granted callback parses
 * params and launches the intent. Status "1" means the intent was started, "3" the params could
 * not be parsed, "4" an exception was thrown and "5" the image could not be resolved.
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
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PermissionUtil;
import com.pritatix.sdk.util.ResUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SystemSocial extends SocialPlug implements PlugManager.IActivityActionListener{

    /**
     * Holds the context passed to init; share casts it to Activity, so share needs init to have
     * received an Activity.
     */
    private Context mActivity;

    /**
     * A field rather than a captured variable, so a second share before the first grant arrives
     * sends both results to the newer callback.
     */
    private Callable<String> mShareCallable;

    /**
     * Returns null when the path is missing, names a directory, or FileProvider throws; on API 24
     * and later it builds a content URI whose authority is the package name plus a fixed suffix,
     * while older versions get a plain file URI.
     */
    public static Uri getImageContentUri(Context context, String path)
    {
        Uri fileContentUri = null;
        try
        {
            File file = new File(path);
            if ((file.exists()) && (file.isFile()))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    fileContentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".lineins.fileprovider", file);
                } else
                {
                    fileContentUri = Uri.fromFile(file);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            fileContentUri = null;
        }
        return fileContentUri;
    }

    @Override
    public void init(Context context) {
        // Registers so PlugManager forwards activity callbacks to this plug.
        PlugManager.getInstance().registerActivityActionListener(this);
        this.mActivity = context;
    }

    @Override
    public void share(final String params, Callable<String> callable) {
        mShareCallable = callable;
        // Results are reported only from onPermissionGranted below.
        PermissionUtil.requestPermission((Activity) mActivity, 256,
                ResUtil.getString(mActivity,"lt_request_permission_msg"),
                new PermissionUtil.PermissionGrant() {

                    @Override
                    public void onPermissionGranted(int requestCode) {
                        Map<String,String> shareResultMap = new HashMap<>();

                        try {
                            // A null result means params could not be parsed, reported as status
                            // "3".
                            ShareBean shareBean = parseShareBean(params);
                            if(shareBean==null){
                                Toast.makeText(mActivity, ResUtil.getString(mActivity,"lt_data_format_msg")
                                        , Toast.LENGTH_LONG).show();
                                shareResultMap.put("status","3");
                                shareResultMap.put("message","参数解析异常");
                                mShareCallable.call(JsonUtil.getInstance().toJson(shareResultMap));
                                return;
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            String shareType = shareBean.getType();
                            // A type other than text, link or photo starts no activity but still
                            // falls through to status "1".
                            if ("text".equals(shareType)) {
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareBean.getDescription());
                                mActivity.startActivity(intent);
                            } else if ("link".equals(shareType)) {
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareBean.getLinkUrl());
                                mActivity.startActivity(intent);
                            } else if ("photo".equals(shareType)) {
                                intent.setType("image/*");

                                Uri photoUri = getImageContentUri(mActivity,shareBean.getPhotoUri());
                                if(photoUri == null){
                                    shareResultMap.put("status","5");
                                    shareResultMap.put("message","图片解析失败");
                                    Toast.makeText(mActivity, "photo is not exists"
                                            , Toast.LENGTH_LONG).show();
                                    mShareCallable.call(JsonUtil.getInstance().toJson(shareResultMap));
                                    return;
                                }
                                BaseUtil.logDebugMsg("com.pritatix.sdk.oversea","分享图片地址为："+photoUri.toString());
                                intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                                // Only content URIs from the FileProvider branch need the read
                                // grant for the receiving app; file URIs get no flag.
                                if (photoUri.toString().startsWith("content"))
                                {
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                mActivity.startActivity(intent);
                            }
                            // Reported once startActivity returns, meaning the share screen was
                            // launched, not that the user finished sharing.
                            shareResultMap.put("status","1");
                            shareResultMap.put("message","分享成功");
                            mShareCallable.call(JsonUtil.getInstance().toJson(shareResultMap));
                        } catch (Exception e) {
                            shareResultMap.put("status","4");
                            shareResultMap.put("message","分享异常："+e.getMessage());
                            mShareCallable.call(JsonUtil.getInstance().toJson(shareResultMap));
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
    public void onPause() {

    }

    /**
     * Returning false lets PlugManager keep offering the intent to listeners registered after this
     * one.
     */
    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStop() {

    }
}

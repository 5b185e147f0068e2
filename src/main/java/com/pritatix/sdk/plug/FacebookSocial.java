/*
 * Wraps the Facebook share, game request and app invite dialogs for the game. Each one reports
 * back as a JSON-serialized BaseBean, with status "1" for success and "2" for cancel or error.
 * init builds all three dialogs on the given Activity and registers them with one CallbackManager,
 * and onActivityResult forwards activity results to that manager, which is how dialog outcomes
 * reach the registered callbacks. share, request and invite store the caller's callback in a field
 * before showing a dialog, and the registered callbacks read that field when the outcome arrives.
 * init must therefore run first, and a newer call of the same kind replaces the callback an
 * earlier dialog is still waiting on.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.SocialPlug;
import com.pritatix.sdk.util.ObjectUtil;
import com.pritatix.sdk.util.ResUtil;

/**
 * facebook插件（包含分享、邀请、请求）
 */
public class FacebookSocial extends SocialPlug implements PlugManager.IActivityActionListener {
    /**
     * Context stored by init and used for toasts and localized strings; init casts the same
     * context to Activity to build the dialogs.
     */
    private Context mActivity;
    //统一管理callback
    private CallbackManager mCallbackManager;
    //分享面板
    private ShareDialog mShareDialog;
    //请求面板
    private GameRequestDialog mRequestDialog;
    //邀请面板(已弃用)
    private AppInviteDialog mInviteDialog;
    //邀请回调
    private Callable<String> mInviteCallable;
    //请求回调
    private Callable<String> mRequestCallable;
    //分享回调
    private Callable<String> mShareCallable;

    /**
     * Each dialog callback checks its stored Callable for null, so an outcome arriving with no
     * callback set is dropped. Cancel and error both map to status "2" and differ only in message,
     * for example "Cancel Share" versus "Share Fail: " plus the exception message. Registration
     * with PlugManager happens after the dialogs are built, and mActivity is assigned last.
     */
    @Override
    public void init(Context context) {
        // One manager is shared by all three dialogs, and it only learns of outcomes that
        // onActivityResult passes to it.
        mCallbackManager = CallbackManager.Factory.create();

        mShareDialog = new ShareDialog((Activity) context);
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // The Sharer.Result payload is not passed on, so success carries status "1" alone.
                if (mShareCallable != null) {
                    //成功
                    BaseBean bean = new BaseBean();
                    bean.setStatus("1");
                    String resultStr = ObjectUtil.getObjectToJsonString(bean);
                    mShareCallable.call(resultStr);
                }
            }

            @Override
            public void onCancel() {
                if (mShareCallable != null) {
                    //失败
                    BaseBean bean = new BaseBean();
                    bean.setStatus("2");
                    bean.setMessage("Cancel Share");
                    String resultStr = ObjectUtil.getObjectToJsonString(bean);
                    mShareCallable.call(resultStr);
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (mShareCallable != null) {
                    //失败
                    BaseBean bean = new BaseBean();
                    bean.setStatus("2");
                    bean.setMessage("Share Fail: " + error.getMessage());
                    String resultStr = ObjectUtil.getObjectToJsonString(bean);
                    mShareCallable.call(resultStr);
                }
            }
        });

        mRequestDialog = new GameRequestDialog((Activity) context);
        mRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // Request outcomes are reported the same way as shares, with "Request" in the
                // messages and the result's contents left out.
                if (mRequestCallable != null) {
                    //成功
                    BaseBean bean = new BaseBean();
                    bean.setStatus("1");
                    String resultStr = ObjectUtil.getObjectToJsonString(bean);
                    mRequestCallable.call(resultStr);
                }
            }

            @Override
            public void onCancel() {
                if (mRequestCallable != null) {
                    //失败
                    BaseBean bean = new BaseBean();
                    bean.setStatus("2");
                    bean.setMessage("Cancel Request");
                    String resultStr = ObjectUtil.getObjectToJsonString(bean);
                    mRequestCallable.call(resultStr);
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (mRequestCallable != null) {
                    //失败
                    BaseBean bean = new BaseBean();
                    bean.setStatus("2");
                    bean.setMessage("Request Fail: " + error.getMessage());
                    String resultStr = ObjectUtil.getObjectToJsonString(bean);
                    mRequestCallable.call(resultStr);
                }
            }
        });

        mInviteDialog = new AppInviteDialog((Activity) context);
        mInviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                // Invite outcomes follow the same pattern, with "Invite" in the messages.
                if (mInviteCallable != null) {
                    //成功
                    BaseBean bean = new BaseBean();
                    bean.setStatus("1");
                    String resultStr = ObjectUtil.getObjectToJsonString(bean);
                    mInviteCallable.call(resultStr);
                }
            }

            @Override
            public void onCancel() {
                if (mInviteCallable != null) {
                    //失败
                    BaseBean bean = new BaseBean();
                    bean.setStatus("2");
                    bean.setMessage("Cancel Invite");
                    String resultStr = ObjectUtil.getObjectToJsonString(bean);
                    mInviteCallable.call(resultStr);
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (mInviteCallable != null) {
                    //失败
                    BaseBean bean = new BaseBean();
                    bean.setStatus("2");
                    bean.setMessage("Invite Fail: " + error.getMessage());
                    String resultStr = ObjectUtil.getObjectToJsonString(bean);
                    mInviteCallable.call(resultStr);
                }
            }
        });

        PlugManager.getInstance().registerActivityActionListener(this);
        mActivity = context;
    }

    /**
     * 直接分享，分享成功直接返回“1”，分享失败直接反馈“2”
     *
     * @param data
     * @param callable
     */
    @Override
    public void share(final String data, final Callable<String> callable) {
        try {
            // The callback is stored first so the dialog's later outcome reaches it. When the data
            // does not parse, or a dialog cannot be shown, only a toast appears and the callback
            // gets no reply.
            mShareCallable = callable;
            ShareBean shareBean = parseShareBean(data);
            if (shareBean == null) {
                Toast.makeText(mActivity, ResUtil.getString(mActivity, "lt_data_format_msg"), Toast.LENGTH_LONG).show();
                return;
            }
            String type = shareBean.getType();
            //分享链接
            if ("link".equals(type)) {
                // ShareDialog.canShow decides per content class whether a dialog can appear. When
                // it cannot, the localized message has its "XXX" placeholder replaced with
                // "Facebook".
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent shareContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareBean.getLinkUrl()))
                            .build();
                    mShareDialog.show(shareContent);
                } else {
                    Toast.makeText(mActivity, ResUtil.getString(mActivity, "lt_no_install_app_msg").replace("XXX", "Facebook"), Toast.LENGTH_LONG).show();
                }
            }
            //分享图片
            else if ("photo".equals(type)) {
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    SharePhoto sharePhoto;
                    // A value starting with "/" is treated as a file path and decoded into a
                    // Bitmap, while anything else, such as an https address or a content URI, is
                    // parsed as an image URL. For example, "/sdcard/a.jpg" goes through
                    // BitmapFactory. A null value throws here, and the catch answers with "2".
                    if (shareBean.getPhotoUri().startsWith("/")) {
                        //本地图片路径（如 "/storage/emulated/0/......jpg"）则解码为Bitmap
                        Bitmap shareBitmap = BitmapFactory.decodeFile(shareBean.getPhotoUri());
                        sharePhoto = new SharePhoto.Builder()
                                .setBitmap(shareBitmap)
                                .build();

                    } else {
                        Uri photoUri = Uri.parse(shareBean.getPhotoUri());
                        sharePhoto = new SharePhoto.Builder()
                                .setImageUrl(photoUri)
                                .build();
                    }

                    SharePhotoContent photoContent = new SharePhotoContent.Builder()
                            .addPhoto(sharePhoto)
                            .build();


                    mShareDialog.show(photoContent);
                } else {
                    Toast.makeText(mActivity, ResUtil.getString(mActivity, "lt_no_install_app_msg").replace("XXX", "Facebook"), Toast.LENGTH_LONG).show();
                }

            }
            //分享视频
            else if ("video".equals(type)) {
                if (ShareDialog.canShow(ShareVideoContent.class)) {
                    // The value is parsed into a URI and given as the video's local URL, so it
                    // names media on the device rather than a web address.
                    Uri videoUri = Uri.parse(shareBean.getVideoUri());
                    ShareVideo shareVideo = new ShareVideo.Builder()
                            .setLocalUrl(videoUri)
                            .build();
                    ShareVideoContent videoContent = new ShareVideoContent.Builder()
                            .setVideo(shareVideo)
                            .build();
                    mShareDialog.show(videoContent);
                } else {
                    Toast.makeText(mActivity, ResUtil.getString(mActivity, "lt_no_install_app_msg").replace("XXX", "Facebook"), Toast.LENGTH_LONG).show();
                }
            } else if ("medium".equals(type)) {
                //图集分享暂不处理
            } else {
                //其余非法类型的分享
                Toast.makeText(mActivity, "Facebook" + ResUtil.getString(mActivity, "lt_share_way_invalid_msg"), Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            // Exceptions are answered at once with status "2" and the exception message, through
            // the callback passed in rather than the stored field.
            e.printStackTrace();
            if (callable != null) {
                BaseBean bean = new BaseBean();
                bean.setStatus("2");
                bean.setMessage("Share Fail: " + e.getMessage());
                callable.call(ObjectUtil.getObjectToJsonString(bean));
            }
        }
    }

    /**
     * 邀请（已弃用），仅在邀请面板可显示时弹出
     */
    @Override
    @Deprecated
    public void invite(String data, Callable<String> callable) {
        // Unlike share, invite and request have no try block, so their exceptions reach the
        // caller. When AppInviteDialog.canShow is false, nothing is shown and no reply is sent.
        mInviteCallable = callable;
        InviteBean bean = parseInviteBean(data);
        if (bean == null) {
            Toast.makeText(mActivity, ResUtil.getString(mActivity, "lt_data_format_msg"), Toast.LENGTH_LONG).show();
            return;
        }

        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(bean.getAppLinkUrl())
                    .setPreviewImageUrl(bean.getPreviewImageUrl())
                    .build();
            mInviteDialog.show(content);
        }
    }

    /**
     * 请求
     *
     * @param data
     * @param callable
     */
    @Override
    public void request(String data, Callable<String> callable) {
        mRequestCallable = callable;
        // The whole data string becomes the request message text and is not parsed as JSON.
        GameRequestContent requestContent = new GameRequestContent.Builder()
                .setMessage(data)
                .build();
        mRequestDialog.show(requestContent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result has to pass through here so the CallbackManager can hand share,
        // request and invite outcomes to the callbacks registered in init.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The remaining PlugManager lifecycle hooks have no work to do for this plug.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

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
    public boolean onNewIntent(Intent intent) {
        // Returning false leaves the intent unclaimed by this plug.
        return false;
    }
}

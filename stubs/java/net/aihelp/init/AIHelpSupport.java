// Stand-in for the AIHelp SDK's `net.aihelp.init.AIHelpSupport` (the 2.x/3.x API the code targets,
// with showAllFAQSections(FaqConfig)). No AIHelp server is reached: init reports "initialized" on
// the main thread; the FAQ/support screen is a Dialog over the Activity given to init, titled
// "Customer Support", showing the user and language set through updateUserInfo/updateSDKLanguage
// (its views carry framework ids: title, text1 user, text2 language, summary FAQ, closeButton);
// the unread-message poll answers with `unreadMessageCount` (0 unless a test sets it) when it
// starts and again whenever the user changes (each user has a count of their own).
package net.aihelp.init;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.aihelp.config.ConversationConfig;
import net.aihelp.config.FaqConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;
import net.aihelp.ui.listener.OnMessageCountArrivedCallback;

public class AIHelpSupport {

    private static final String TAG = "AIHelpStub";

    /** The count the unread-message poll answers with. */
    public static int unreadMessageCount = 0;

    private static Activity activity;
    private static OnAIHelpInitializedCallback initializedCallback;
    private static UserConfig userConfig;
    private static String language;
    private static FaqConfig shownFaqConfig;
    private static TextView userView;
    private static TextView languageView;
    private static TextView faqView;
    private static OnMessageCountArrivedCallback countCallback;

    public static void init(Activity context, String appKey, String domain, String appId) {
        activity = context;
        Log.i(TAG, "init appId=" + appId + " domain=" + domain);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (initializedCallback != null) {
                    initializedCallback.onAIHelpInitialized();
                }
            }
        });
    }

    public static void setOnAIHelpInitializedCallback(OnAIHelpInitializedCallback callback) {
        initializedCallback = callback;
    }

    public static void updateSDKLanguage(String sdkLanguage) {
        language = sdkLanguage;
        refresh();
    }

    public static void updateUserInfo(UserConfig config) {
        userConfig = config;
        refresh();
        if (countCallback != null) {
            poll(countCallback);
        }
    }

    public static void startUnreadMessageCountPolling(OnMessageCountArrivedCallback callback) {
        countCallback = callback;
        poll(callback);
    }

    private static void poll(final OnMessageCountArrivedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMessageCountArrived(unreadMessageCount);
            }
        });
    }

    public static void showAllFAQSections(FaqConfig faqConfig) {
        if (activity == null) {
            Log.e(TAG, "showAllFAQSections before init");
            return;
        }
        shownFaqConfig = faqConfig;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setText("Customer Support");
        title.setTextSize(20);
        layout.addView(title);
        userView = addText(layout, android.R.id.text1);
        languageView = addText(layout, android.R.id.text2);
        faqView = addText(layout, android.R.id.summary);
        Button close = new Button(activity);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        refresh();
        dialog.show();
    }

    private static TextView addText(LinearLayout layout, int id) {
        TextView view = new TextView(layout.getContext());
        view.setId(id);
        layout.addView(view);
        return view;
    }

    private static void refresh() {
        if (userView == null) {
            return;
        }
        userView.setText("User: " + (userConfig == null ? "" : userConfig.getUserName())
                + " (id " + (userConfig == null ? "" : userConfig.getUserId()) + ")");
        languageView.setText("Language: " + (language == null ? "default" : language));
        StringBuilder faq = new StringBuilder("FAQ: all sections");
        if (shownFaqConfig != null && shownFaqConfig.getConversationConfig() != null) {
            ConversationConfig conversation = shownFaqConfig.getConversationConfig();
            faq.append("; ").append(conversation.getConversationIntent())
                    .append(" / ").append(conversation.getStoryNode())
                    .append(" (").append(shownFaqConfig.getShowConversationMoment()).append(')');
        }
        faqView.setText(faq.toString());
    }
}

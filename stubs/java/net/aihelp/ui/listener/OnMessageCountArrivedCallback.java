// Stand-in for the AIHelp SDK's `net.aihelp.ui.listener.OnMessageCountArrivedCallback`.
package net.aihelp.ui.listener;

public interface OnMessageCountArrivedCallback {
    void onMessageCountArrived(int count);
}

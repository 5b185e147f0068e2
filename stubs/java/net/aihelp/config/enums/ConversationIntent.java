// Stand-in for the AIHelp SDK's `net.aihelp.config.enums.ConversationIntent`.
package net.aihelp.config.enums;

public enum ConversationIntent {
    BOT_SUPPORT
}

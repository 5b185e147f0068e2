// Stand-in for the AIHelp SDK's `net.aihelp.config.FaqConfig`: when the FAQ screen offers a
// conversation, and that conversation's settings.
package net.aihelp.config;

import net.aihelp.config.enums.ShowConversationMoment;

public class FaqConfig {

    private final ShowConversationMoment showConversationMoment;
    private final ConversationConfig conversationConfig;

    private FaqConfig(ShowConversationMoment showConversationMoment, ConversationConfig conversationConfig) {
        this.showConversationMoment = showConversationMoment;
        this.conversationConfig = conversationConfig;
    }

    public ShowConversationMoment getShowConversationMoment() {
        return showConversationMoment;
    }

    public ConversationConfig getConversationConfig() {
        return conversationConfig;
    }

    public static class Builder {
        private ShowConversationMoment showConversationMoment;
        private ConversationConfig conversationConfig;

        public Builder setShowConversationMoment(ShowConversationMoment showConversationMoment) {
            this.showConversationMoment = showConversationMoment;
            return this;
        }

        public Builder setConversationConfig(ConversationConfig conversationConfig) {
            this.conversationConfig = conversationConfig;
            return this;
        }

        public FaqConfig build() {
            return new FaqConfig(showConversationMoment, conversationConfig);
        }
    }
}

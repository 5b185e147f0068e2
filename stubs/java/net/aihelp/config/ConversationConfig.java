// Stand-in for the AIHelp SDK's `net.aihelp.config.ConversationConfig`: how a conversation starts
// (bot or human) and the story node the bot opens with.
package net.aihelp.config;

import net.aihelp.config.enums.ConversationIntent;

public class ConversationConfig {

    private final ConversationIntent conversationIntent;
    private final String storyNode;

    private ConversationConfig(ConversationIntent conversationIntent, String storyNode) {
        this.conversationIntent = conversationIntent;
        this.storyNode = storyNode;
    }

    public ConversationIntent getConversationIntent() {
        return conversationIntent;
    }

    public String getStoryNode() {
        return storyNode;
    }

    public static class Builder {
        private ConversationIntent conversationIntent;
        private String storyNode;

        public Builder setConversationIntent(ConversationIntent conversationIntent) {
            this.conversationIntent = conversationIntent;
            return this;
        }

        public Builder setStoryNode(String storyNode) {
            this.storyNode = storyNode;
            return this;
        }

        public ConversationConfig build() {
            return new ConversationConfig(conversationIntent, storyNode);
        }
    }
}

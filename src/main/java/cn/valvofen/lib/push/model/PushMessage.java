/*
 * Mutable value object for one push message, holding its topic, user account, alias, text content
 * and string extras; toString prints every field, with the extras map as is, for logging.
 */
package cn.valvofen.lib.push.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 推送消息
 */
public class PushMessage {

    private String topic;
    private String userAccount;
    private String alias;
    private String content;
    private Map<String, String> extraMap;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getExtraMap() {
        // Lazily creates an empty map so callers can add extras without a null check; setExtraMap
        // may still store null, and the next get replaces it with a fresh map.
        if (extraMap == null) {
            extraMap = new HashMap<>();
        }
        return extraMap;
    }

    public void setExtraMap(Map<String, String> extraMap) {
        this.extraMap = extraMap;
    }

    @Override
    public String toString() {
        return "PushMessage{" +
                "topic='" + topic + '\'' +
                ", userAccount='" + userAccount + '\'' +
                ", alias='" + alias + '\'' +
                ", content='" + content + '\'' +
                ", extraMap=" + extraMap +
                '}';
    }
}

// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

/** A message for the message center: its kind, texts, link and receivers. */
public class MessageInfo {
    private String type;
    private String tag;
    private String title;
    private String content;
    private String contentUrl;
    private List<Long> userIds = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}

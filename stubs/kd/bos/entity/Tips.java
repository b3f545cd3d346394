// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A tip shown beside a control. */
public class Tips {
    private String type;
    private LocaleString content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}

// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String text;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}

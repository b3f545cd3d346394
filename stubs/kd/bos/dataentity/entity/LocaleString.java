// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String text;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.text = text;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
    }

    public String getLocaleValue() {
        return text;
    }

    public void setLocaleValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}

// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.dataentity.entity;

/** The value of a multi-language text field. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        super(text);
    }

    /** The stand-in keeps one text, so every language reads the same value. */
    public String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }

    public String getLocaleValue_zh_TW() {
        return getLocaleValue();
    }

    public String getLocaleValue_en() {
        return getLocaleValue();
    }

    public boolean isEmpty() {
        return getLocaleValue() == null || getLocaleValue().trim().isEmpty();
    }
}

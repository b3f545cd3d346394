// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    java.util.Map<String, String> getAll();
}

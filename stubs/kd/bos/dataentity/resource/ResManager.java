// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.dataentity.resource;

/** Returns the default text given (formatted with its arguments when there are any). */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String project, Object... args) {
        // resourceId and project are ignored here; the platform looks the text up by resource id.
        return args == null || args.length == 0 ? description : String.format(description, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return loadKDString(text, resourceId, project, args);
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String description, String resourceId, String project) {
        return new kd.bos.dataentity.entity.LocaleString(description);
    }
}

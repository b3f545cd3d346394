/*
 * Returns the given LocaleString unchanged, as the same reference; no language is picked here.
 */
package kd.tmc.lc.common.helper;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 多语言文本
 */
public final class ResManagerHelper {

    private ResManagerHelper() {
    }

    /**
     * 当前语言的文本
     */
    public static LocaleString getLocalString(LocaleString localeString) {
        return localeString;
    }
}

/*
 * Maps letter business type codes to names that are loaded per language. Each constant holds a
 * MultiLangEnumBridge with its own resource id in the tmc-lc-common project, and getName resolves
 * that text at the moment it is called.
 */
package kd.tmc.lc.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 信用证业务类型：开证、改证、撤证、闭卷
 */
public enum LetterBizTypeEnum {
    OPEN_CARD("open_card", new MultiLangEnumBridge("开证", "LetterBizTypeEnum_0", "tmc-lc-common")),
    EDIT_CARD("edit_card", new MultiLangEnumBridge("改证", "LetterBizTypeEnum_1", "tmc-lc-common")),
    REPEAL_CARD("repeal_card", new MultiLangEnumBridge("撤证", "LetterBizTypeEnum_2", "tmc-lc-common")),
    CLOSE_CARD("close_card", new MultiLangEnumBridge("闭卷", "LetterBizTypeEnum_3", "tmc-lc-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    LetterBizTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Resolved on every call, so the result follows the current language, unlike the plain String
     * names of the other enums.
     */
    public String getName() {
        return name.loadKDString();
    }
}

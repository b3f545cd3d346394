/*
 * Lists the letter-of-credit status codes: registered, changing and closed. LetterCreditHelper
 * compares DONE_CLOSE's code against a stored creditstatus value.
 */
package kd.tmc.lc.common.enums;

/**
 * 信用状态
 */
public enum LetterCreditStatusEnum {
    DONE_REGISTER("done_register", "已登记"),
    CHANGE_ING("change_ing", "改证中"),
    DONE_CLOSE("done_close", "已闭卷");

    private final String value;
    private final String name;

    LetterCreditStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

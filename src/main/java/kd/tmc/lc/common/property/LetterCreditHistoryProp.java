package kd.tmc.lc.common.property;

/**
 * 信用证历史版本（lc_lettercredit_h）的字段标识
 */
public class LetterCreditHistoryProp {
    /** 生成该版本的业务申请单id */
    public static final String APPLYID = "applyid";
    /** 分录行对应的信用证分录id */
    public static final String SOURCEENTRYID = "sourceentryid";
    /** 历史版本所属的信用证（收证）单据 */
    public static final String LETTERCREDIT = "lettercredit";
    /** 生成该版本的来源单据id，0 表示非改证生成 */
    public static final String SOURCEBILLID = "sourcebillid";
}

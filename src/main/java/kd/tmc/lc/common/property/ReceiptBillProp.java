package kd.tmc.lc.common.property;

/**
 * 收证单（lc_receipt）的控件与参数标识
 */
public class ReceiptBillProp {
    /** 改证：列表页面缓存与打开单据的自定义参数，与信用证的改证标识相同 */
    public static final String OP_HISTORY_KEY = LetterCreditProp.OP_HISTORY_KEY;
    /** 联查按钮 */
    public static final String BAR_TRACK = "bar_track";
}

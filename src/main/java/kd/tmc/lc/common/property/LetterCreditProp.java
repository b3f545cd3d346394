/*
 * String keys for the letter-of-credit and business-application forms: tab controls, the
 * change-info entry and its columns, application parameters, confirmation amount fields, a custom
 * parameter and status columns. ReceiptBillProp reuses OP_HISTORY_KEY from here.
 */
package kd.tmc.lc.common.property;

/**
 * 信用证及业务申请单的字段、控件与参数标识
 */
public class LetterCreditProp {
    /** 页签容器 */
    public static final String TABAP = "tabap";
    /** 基本信息页签 */
    public static final String BASE_TABPAGEAP = "basetabpageap";
    /** 担保合同页签 */
    public static final String TABPAGE_GUARANTEE = "tabpage_guarantee";
    /** 变更信息页签 */
    public static final String TABPAGE_MODIFYINFO = "tabpage_modifyinfo";
    /** 变更信息分录及其字段 */
    public static final String ENTRY_MODIFYINFO = "entry_modifyinfo";
    /**
     * Columns of entry_modifyinfo: the changed field's label, its value on the letter, and its
     * value on the application.
     */
    public static final String MODIFY_FIELD = "modifyfield";
    public static final String MODIFY_BEFORE = "modifybefore";
    public static final String MODIFY_AFTER = "modifyafter";
    /** 应用参数：允许撤证业务申请、允许闭卷业务申请 */
    public static final String IS_APPLY_REPEAL = "isapplyrepeal";
    /**
     * Read together with IS_APPLY_REPEAL from the app parameters of the current org.
     */
    public static final String IS_APPLY_CLOSE = "isapplyclose";
    /** 业务确认：原授信额度、变更后授信类型与授信额度（新额度即授信占用的额度字段） */
    public static final String SRCCREDITLIMIT = "srccreditlimit";
    public static final String CHANGECREDITTYPE = "changecredittype";
    /**
     * The key is "creditlimit", not a name containing "change", so this is the same field that the
     * credit-limit picker fills.
     */
    public static final String CHANGECREDITLIMIT = "creditlimit";
    /** 业务确认：累计到单金额、累计已付金额、剩余金额 */
    public static final String ARRIVEAMOUNT = "arriveamount";
    public static final String PAYAMOUNT = "payamount";
    /**
     * SURPLUSAMOUNT sits with the arrival and paid totals of the confirmation.
     */
    public static final String SURPLUSAMOUNT = "surplusamount";
    /** 查看改证历史版本时的自定义参数 */
    public static final String OP_HISTORY_KEY = "history";
    /** 联查按钮 */
    public static final String BAR_TRACK = "bar_track";
    /** 首页到期预警：开证、到单、收证、交单的状态列 */
    public static final String LETTERCREDIT_STATUS = "lettercredit_status";
    /**
     * Status columns for the arrival, receipt and presentation documents in the same warning list.
     */
    public static final String ARRIVAL_STATUS = "arrival_status";
    public static final String RECEIPT_STATUS = "receipt_status";
    public static final String PRESENT_STATUS = "present_status";
}

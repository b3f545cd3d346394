/*
 * Configures the version detail tab of the letter credit change form by overriding the hooks of
 * AbstractBillVersionTabEdit. It names lc_receipt as the applied bill, tabhistory and modifyinfo
 * as the tab and entry holding version rows, the fields shown in each row, the version field that
 * opens history, the hidden buttons and the title. The current bill is loaded by the model's id
 * and serialized to Base64 for the parent. A successful save rebuilds the modify info.
 */
package kd.tmc.lc.formplugin.receipt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.common.billversion.AbstractBillVersionTabEdit;
import kd.tmc.lc.common.property.ReceiptBillProp;

/**
 * 改证处理单填写改证明细表格
 */
public class ReceiptChangeCardTabEdit extends AbstractBillVersionTabEdit {

    /**
     * 改证申请单简称
     * @return 简称
     */
    @Override
    protected String getApplyBillEntity() {
        return "lc_receipt";
    }

    /**
     * 需要关联版本的分录。map的key值为分录页面标识。
     * @return 分录标识
     */
    @Override
    protected Map<String, String> getEntryNameAndEntryKey() {
        // An empty map, so no entries are linked to versions; 16 is only the initial capacity.
        return new HashMap<>(16);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Only a successful save calls initModifyInfo. Other operations and failed saves leave the
        // tab as it was.
        if (Objects.equals(evt.getOperateKey(), "save") && evt.getOperationResult().isSuccess()) {
            initModifyInfo();
        }
    }

    /**
     * 交易明细页面标识
     */
    @Override
    protected String getModifyTabName() {
        return "tabhistory";
    }

    /**
     * 改证明细在交易明细中的母分录标识
     * @return 分录标识
     */
    @Override
    protected String getModifyEntryName() {
        return "modifyinfo";
    }

    @Override
    protected List<String> getShowFieldProp() {
        // Names are built as prefix plus field plus suffix. Reference fields such as bank, org and
        // currency take the .id suffix, giving a_bank.id, while plain fields like a_amount do not.
        String prefix = "a_";
        String suffix = ".id";

        List<String> showFields = new ArrayList<>(30);
        showFields.add("h_version");
        showFields.add(prefix + "benefiterother");
        showFields.add(prefix + "noticebank");
        showFields.add(prefix + "bank" + suffix);
        showFields.add(prefix + "org" + suffix);
        showFields.add(prefix + "currency" + suffix);
        showFields.add(prefix + "amount");
        showFields.add("h_reason");
        showFields.add(prefix + "creator");
        showFields.add(prefix + "createtime");
        showFields.add(prefix + "modifier");
        showFields.add(prefix + "modifytime");
        showFields.add("h_id");
        showFields.add("h_applyid");
        return showFields;
    }

    /**
     * 显示版本号的字段标识，点击后跳转到历史版本表单
     * @return
     */
    @Override
    protected String getClickVersion() {
        return "h_version";
    }

    /**
     * 显示改证申请单编号的字段标识，点击后跳转到改证申请单表单
     * @return
     */
    @Override
    protected String getClickApplyNo() {
        // An empty string, so no field is set to open an apply bill.
        return "";
    }

    @Override
    protected List<String> getHiddenButton() {
        return Arrays.asList("bar_save", "bar_submit", "bar_del", ReceiptBillProp.BAR_TRACK, "barrefresh");
    }

    @Override
    protected LocaleString getFormTitle() {
        return new LocaleString(ResManager.loadKDString("\u6539\u8bc1\u7248\u672c\u660e\u7ec6", "ReceiptChangeCardTabEdit_0", "tmc-lc-formplugin", new Object[0]));
    }

    @Override
    protected String getBizBillInfo() {
        // Loads the whole lc_receipt bill for the id held in the current model and returns it as a
        // Base64 string, so the model must already hold a saved id.
        DynamicObject receiptBill = TmcDataServiceHelper.loadSingle(getModel().getValue("id"), "lc_receipt");
        return SerializationUtils.serializeToBase64(receiptBill);
    }

    /**
     * 详情页面标识
     * @return
     * @key 改证分录标识  value  对应详情页面标识
     */
    @Override
    protected Map<String, String> getEntryPropAndTabPage(){
        // An empty map, so no change entry maps to a detail page.
        return new HashMap<>(16);
    }
}

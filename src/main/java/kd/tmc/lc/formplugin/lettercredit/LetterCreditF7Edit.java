/*
 * Before data binding, sets the lowstr and upperstr fields to localized texts from two
 * LcFormResourceEnum entries, so the letter of credit F7 form shows these labels.
 */
package kd.tmc.lc.formplugin.lettercredit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.tmc.lc.formplugin.resource.LcFormResourceEnum;

/**
 * 信用证F7弹框事件插件
 */
public class LetterCreditF7Edit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getModel().setValue("lowstr", LcFormResourceEnum.LetterCreditBaseEdit_0.loadKDString());
        this.getModel().setValue("upperstr", LcFormResourceEnum.LetterCreditBaseEdit_1.loadKDString());
    }
}

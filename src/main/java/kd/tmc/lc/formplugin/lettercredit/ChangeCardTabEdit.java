/*
 * Supplies the letter of credit settings for the inherited bill-version tab, which shows amendment
 * history. The settings are the apply entity lc_bizapply, the tab and entry keys, the columns to
 * show, the hidden toolbar buttons, the window title and the current bill serialized to Base64.
 * Almost every method returns a fixed value.
 */
package kd.tmc.lc.formplugin.lettercredit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.formplugin.common.billversion.AbstractBillVersionTabEdit;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.property.LetterCreditHistoryProp;
import kd.tmc.lc.common.property.LetterCreditProp;

/**
* @Description 修证版本明细
 */
public class ChangeCardTabEdit extends AbstractBillVersionTabEdit  {

    @Override
    protected String getApplyBillEntity(){
        return "lc_bizapply";
    }

    @Override
    protected Map<String, String> getEntryNameAndEntryKey() {
        // Maps each entry to the field that identifies its rows: entrys by source entry id,
        // entry_gcontract by gcontract.
        Map<String,String> entryMap = new HashMap<>(16);
        entryMap.put("entrys", LetterCreditHistoryProp.SOURCEENTRYID);
        entryMap.put("entry_gcontract","gcontract");
        return entryMap;
    }

    @Override
    protected String getModifyTabName(){
        return "tabhistory";
    }

    @Override
    protected String getModifyEntryName(){
        return "modifyinfo";
    }

    @Override
    protected List<String> getShowFieldProp() {
        // Bill columns are named with the a_ prefix, and reference columns also get the .id suffix
        // (for example a_org.id). Version-history columns use h_ names without these parts.
        String prefix = "a_";
        String suffix = ".id";
        List<String> show=new ArrayList<>(30);
        show.add("h_version");
        show.add(prefix+"org"+suffix);
        show.add(prefix+"bank"+suffix);
        show.add(prefix+"noticebank");
        show.add(prefix+"benefiterother");
        show.add(prefix+"currency"+suffix);
        show.add(prefix+"amount");
        show.add("h_reason");
        show.add(prefix+"creator"+suffix);
        show.add(prefix+"modifier"+suffix);
        show.add(prefix+"modifytime");
        // Reuses getClickApplyNo so the shown column and the clickable apply-number key stay the
        // same field, h_applybillno.
        show.add(this.getClickApplyNo());
        show.add("h_id");
        show.add("h_applyid");
        return show;
    }

    @Override
    protected String getClickVersion() {
        return "h_version";
    }

    @Override
    protected String getClickApplyNo() {
        return "h_applybillno";
    }

    @Override
    protected List<String> getHiddenButton() {
        return Arrays.asList("bar_save", "bar_submit",
                "bar_del", LetterCreditProp.BAR_TRACK,"barrefresh");
    }

    @Override
    protected LocaleString getFormTitle() {
        return new LocaleString(ResManager.loadKDString("改证版本明细","ChangeCardTabEdit_0",
                "tmc-lc-formplugin",new Object[0]));
    }

    @Override
    protected String getBizBillInfo() {
        // Loads the letter information for the current bill id with the flag true and serializes
        // it to a Base64 string.
        return SerializationUtils.serializeToBase64(LetterCreditHelper.getLetterInfo((Long) this.getModel().getValue("id"),true));
    }

    @Override
    protected Map<String, String> getEntryPropAndTabPage() {
        Map<String,String> entryMap = new HashMap<>(16);
        // Ties the guarantee contract entry to the guarantee tab page.
        entryMap.put("entry_gcontract", LetterCreditProp.TABPAGE_GUARANTEE);
        return entryMap;
    }

}

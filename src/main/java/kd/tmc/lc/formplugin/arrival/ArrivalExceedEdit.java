/*
 * Shows a dialog that collects the reason an amount exceeds the letter of credit, for either an
 * arrival parent or a presentation parent. The caller passes a "formid" custom parameter, which
 * defaults to lc_arrival when absent, plus an optional billNoList. When opened for lc_present, the
 * caption is replaced. After binding, the matching panel is shown and its reason field is made
 * mandatory. Pressing OK checks that field and hands billNoList and the reason back to the parent
 * in one map, then closes.
 */
package kd.tmc.lc.formplugin.arrival;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.lc.common.helper.ResManagerHelper;
import kd.tmc.lc.formplugin.resource.LcFormResourceEnum;

/**
 * 到单/提示 交单金额超出信用证原因
 */
public class ArrivalExceedEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the OK button.
        this.addClickListeners("btnok");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object formid = e.getFormShowParameter().getCustomParam("formid");
        // Any other formid, including a missing one, keeps the form's own caption.
        if("lc_present".equals(formid)){
            e.getFormShowParameter().setCaption(ResManagerHelper.getLocalString(ResManager.getLocaleString("交单金额超出原因", "ArrivalExceedEdit_1", "tmc-lc-formplugin")).getLocaleValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object formid = customParams.getOrDefault("formid", "lc_arrival");
        // With a formid other than lc_arrival or lc_present, both panels stay hidden.
        this.getView().setVisible("lc_arrival".equals(formid), "arrflex");
        this.getView().setVisible("lc_present".equals(formid), "preflex");
        // Any formid other than lc_arrival makes preexceedreson the required field, which matches
        // the field read in click.
        TmcViewInputHelper.registerMustInput(this.getView(), "lc_arrival".equals(formid) ? "exceedreson" : "preexceedreson");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (StringUtils.equals("btnok", source.getKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object formid = customParams.getOrDefault("formid", "lc_arrival");
            String field = "lc_arrival".equals(formid) ? "exceedreson" : "preexceedreson";
            // The reason is a multilingual value, so a field that exists but has no text counts as
            // empty through isEmpty.
            OrmLocaleValue exceedReason = (OrmLocaleValue) this.getModel().getValue(field);
            if (exceedReason == null || exceedReason.isEmpty()) {
                FieldEdit control = this.getView().getControl(field);
                // The tip names the field by its display label, and the dialog stays open so the
                // user can fill it in.
                this.getView().showTipNotification(LcFormResourceEnum.ArrivalExceedEdit_0.loadKDString(control.getDisplayName().getLocaleValue()));
                return;
            }
            // billNoList is copied through unchanged from the caller's parameters; it may be null
            // if the caller did not set it.
            Object billNoList = this.getView().getFormShowParameter().getCustomParams().get("billNoList");
            Map<String, Object> exceedMap = new HashMap<>(2);
            exceedMap.put("billNoList", billNoList);
            exceedMap.put("exceedReason", exceedReason);
            // The data is returned before the view closes, and the dialog keeps nothing itself.
            this.getView().returnDataToParent(exceedMap);
            this.getView().close();
        }
    }
}

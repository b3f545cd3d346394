/*
 * List-page handling for lc_bizapply bills. It clears the default org filter so every organisation
 * is listed, and it intercepts trackdown, copy and viewsurety before they run. It reloads the list
 * after a confirm that succeeds. Trackdown on an audited edit-card apply opens the matching letter
 * of credit history bill instead of the default trackdown. Copy is blocked for close or repeal
 * applies whose org has not enabled that application type. Viewsurety opens a surety bill list
 * filtered to the sureties referenced by the selected bills.
 */
package kd.tmc.lc.formplugin.apply;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.lc.common.enums.LetterBizTypeEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;
import kd.tmc.lc.common.property.LetterCreditHistoryProp;
import kd.tmc.lc.common.property.LetterCreditProp;

public class BizApplyListPlugin extends AbstractTmcListPlugin {

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn column : commonFilterColumns) {
			CommonFilterColumn filterColumn = (CommonFilterColumn) column;
			String fieldName = filterColumn.getFieldName();
			if ("org.name".equals(fieldName)) {
				filterColumn.setDefaultValue(""); // 默认显示全组织
				// Only the org name column needs the empty default, so the loop stops at the first
				// match.
				break;
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "trackdown": {
                this.trackDownOperation(args);
                break;
            }
            case "copy": {
                this.copyOperation(args);
                break;
            }
            case "viewsurety": {
                // Viewsurety only opens a form here and does not cancel the operation.
                this.viewSuretyListForm();
            }
        }
	}

	private void viewSuretyListForm() {
	    List<Long> selectedIdList = this.getSelectedIdList();
        String suretyProp = "entry_surety.suretybill";
	    // Reads the surety bill reference from the surety entry of every selected apply bill,
	    // giving one id per returned row.
	    DynamicObjectCollection sureties = QueryServiceHelper.query("lc_bizapply", suretyProp, new QFilter[] {
            new QFilter("id", "in", selectedIdList)
        });
	    // If the query returns nothing, the list stays empty and the opened surety list is
	    // filtered by an empty id set.
	    List<Long> suretyIds = new ArrayList<>(selectedIdList.size());
	    if (EmptyUtil.isNoEmpty(sureties)) {
            suretyIds = sureties.stream().map(d -> d.getLong(suretyProp)).collect(Collectors.toList());
        }
        ListShowParameter parameter = new ListShowParameter();
	    parameter.setBillFormId("fbd_suretybill");
	    parameter.setFormId("bos_list");
	    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", suretyIds));
        // The opened list receives dataSource=bizBill as a custom parameter alongside the id
        // filter.
        parameter.getCustomParams().put("dataSource", "bizBill");
        this.getView().showForm(parameter);
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		// Refreshes only after a confirm whose operation result is present and successful; a
		// failed confirm leaves the list as it is.
		if ("confirm".equals(formOperate.getOperateKey())) {
			if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
		}
	}

	private void copyOperation(BeforeDoOperationEventArgs args) {
		Long id = super.getSelectedId();
		// When there is no single selected id, the checks below are skipped and copy proceeds
		// unchanged.
		if (EmptyUtil.isNoEmpty(id)) {
			DynamicObject applyBill = TmcDataServiceHelper.loadSingle(id,
					"lc_bizapply", "id,org,biztype");
			String bizType = applyBill.getString("biztype");
			DynamicObject org = applyBill.getDynamicObject("org");
			// A close-type apply is copied only if the org's IS_APPLY_CLOSE app parameter is on;
			// otherwise a tip is shown and the copy is cancelled. Repeal works the same way with
			// IS_APPLY_REPEAL, and other business types pass without a check.
			if (LetterBizTypeEnum.CLOSE_CARD.getValue().equals(bizType)) {// 证关闭
				boolean isApplyClose = LcParameterHelper.getAppBoolParameter(org.getLong("id"), LetterCreditProp.IS_APPLY_CLOSE);
				if (!isApplyClose) {
					this.getView().showTipNotification(ResManager.loadKDString("开证人未启用进口信用证闭卷业务申请!", "BizApplyListPlugin_0", "tmc-lc-formplugin", new Object[0]));
					args.setCancel(true);
				}
			} else if (LetterBizTypeEnum.REPEAL_CARD.getValue().equals(bizType)) {// 证撤证
				boolean isApplyRepeal = LcParameterHelper.getAppBoolParameter(org.getLong("id"), LetterCreditProp.IS_APPLY_REPEAL);
				if (!isApplyRepeal) {
					this.getView().showTipNotification(ResManager.loadKDString("开证人未启用进口信用证撤证业务申请!", "BizApplyListPlugin_1", "tmc-lc-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}
		}
	}


	private void trackDownOperation(BeforeDoOperationEventArgs args) {
		Long id = super.getSelectedId();
		// With no selected id, trackdown is cancelled outright.
		if (EmptyUtil.isNoEmpty(id)) {
			DynamicObject applyBill = TmcDataServiceHelper.loadSingle(id, "lc_bizapply");
			String bizType = applyBill.getString("biztype");
			String billStatus = applyBill.getString("billstatus");
			// Only an audited edit-card apply is redirected. For any other type or status, or when
			// no history bill has this apply's id, the normal trackdown goes ahead.
			if (LetterBizTypeEnum.EDIT_CARD.getValue().equals(bizType) && BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				Long applyId = applyBill.getLong("id");
				QFilter qFilter = new QFilter(LetterCreditHistoryProp.APPLYID, "=", applyId);
				DynamicObject history = TmcDataServiceHelper.loadSingle("lc_lettercredit_h", "id",qFilter.toArray());
				if (EmptyUtil.isNoEmpty(history)) {
					BillShowParameter parameter = new BillShowParameter();
					parameter.setPkId(history.getLong("id"));
					parameter.setFormId("lc_lettercredit_h");
					parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(parameter);
					// Cancelling after opening the history bill keeps the default trackdown from
					// also running.
					args.setCancel(true);
				}
			}
		} else {
			args.setCancel(true);
		}
	}
}

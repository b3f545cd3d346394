/*
 * Drives the edit form of an arrival notice bill that is tied to a letter of credit.
 * registerListener hooks the "entrys" grid hyperlinks and the "lettercredit" lookup. The lookup
 * can hide letters whose beneficiary is the bill's own organisation. Picking a letter, or opening
 * a new bill with a "creditId" parameter, runs letterCreditChgEvt: it copies the listed fields,
 * sets the arrival bank, locks the copied fields and numbers the arrival. Clicking an entry row
 * opens the linked payment bill.
 */
package kd.tmc.lc.formplugin.arrival;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ArrivalBillEdit extends AbstractBillPlugIn implements HyperLinkClickListener, BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		EntryGrid entryGrid = this.getView().getControl("entrys");
		// The grid is null-checked, but the "lettercredit" control below is used without a check.
		if (entryGrid != null) {
			entryGrid.addHyperClickListener(this);
		}
		BasedataEdit letterCredit = this.getControl("lettercredit");
		letterCredit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String property = evt.getProperty().getName();
		if ("lettercredit".equals(property)) {
			// 获取当前组织
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// With no organisation chosen, no extra filter is added and the lookup lists every
			// letter.
			if (EmptyUtil.isEmpty(org)) {
				return;
			}
			Long orgId = org.getLong("id");
			// The switch is read per organisation from the LC application's "reccomppresent"
			// parameter, so organisations can differ.
			boolean recCompPresent = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, "reccomppresent");
			if (recCompPresent) {
				// 排除受益人为当前组织的信用证
				ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter filterParam = showParameter.getListFilterParameter();
				List<QFilter> qFilters = filterParam.getQFilters();
				// Excludes letters whose beneficiary is the current organisation: a row passes if
				// its beneficiary differs or its beneficiary type is not bos_org, so only rows with
				// both matching are hidden.
				QFilter qFilter = new QFilter("benefiter","!=",orgId);
				qFilter.or(new QFilter("benefitertype","!=","bos_org"));
				// The filter is added to this lookup's own filter list, so it applies only to this
				// opening of the F7 list.
				qFilters.add(qFilter);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String creditId = this.getView().getFormShowParameter().getCustomParam("creditId");
		// The opener passes "creditId" as text; Long.parseLong throws NumberFormatException if it
		// is not numeric.
		if (EmptyUtil.isNoEmpty(creditId)) {
			this.getModel().setValue("lettercredit", Long.parseLong(creditId));
			// Runs the same fill, lock and numbering as a user pick, so a bill opened from a
			// letter arrives pre-filled.
			letterCreditChgEvt();
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		switch (propName) {
			case "lettercredit":
				letterCreditChgEvt();
				break;
			case "arrivaltype":
				// Changing the arrival type empties the arrival bank through TmcViewInputHelper.
				TmcViewInputHelper.setValWithoutDataChanged(getModel(), "arrivalbank", null);
				break;
			default:
				break;
		}
	}
	
	/*
	 * 信用证变更事件
	 */
	private void letterCreditChgEvt() {
		DynamicObject letterCredit_f7 = (DynamicObject) this.getModel().getValue("lettercredit");
		if (EmptyUtil.isNoEmpty(letterCredit_f7)) {
			// 根据信用证信息，带出到达通知单
			DynamicObject letterCredit = TmcDataServiceHelper.loadSingle(letterCredit_f7.getLong("id"),"lc_lettercredit");
			DataEntityPropertyCollection letterProps = letterCredit.getDataEntityType().getProperties();
			DataEntityPropertyCollection billProps = this.getModel().getDataEntityType().getProperties();
			// 赋值
			for (IDataEntityProperty prop : letterProps) {
				String propName = prop.getName();
				// A field is copied only if it is both in copyPropertys and on the bill; a listed
				// name missing from the bill is skipped.
				if (this.copyPropertys().contains(propName) && billProps.containsKey(propName)) {
					this.getModel().setValue(propName, letterCredit.get(propName));
					// 币别赋值
					if ("currency".equals(propName)) {
						this.getModel().setValue("arrivalcurrency", letterCredit.get(propName));
					}
				}
			}
			// 到达行赋值
			this.getModel().setValue("arrivalbank", letterCredit.getDynamicObject("bank"));
			
			// 设置赋值字段不可编辑
			this.setInfoEnable(false);
			
			// 设置到达通知单第N次到达
			QFilter qFilter = new QFilter("lettercredit", "=", letterCredit.getLong("id"));
			// Counts stored arrival bills for this letter; with two already saved, count is 2 and
			// arrivallot becomes 3.
			int count = TmcDataServiceHelper.count("lc_arrival", qFilter.toArray());
			this.getModel().setValue("arrivallot", ++count);
		} else {
			// Clearing the letter refreshes the view and unlocks the fields again.
			this.getView().invokeOperation("refresh");
			this.setInfoEnable(true);
		}
	}
	
	private void setInfoEnable(boolean enable) {
		this.getView().setEnable(enable, "org", "currency", "amount", 
				"credittype", "isforward", "forwarddays",
				"benefitertype", "benefiter", "benefiterother",
				"arrivalcurrency");
	}
	
	/**
	 * 单据间需要复制的字段
	 */
	protected List<String> copyPropertys() {
		// Subclasses can override this list to change which fields are copied from the letter.
		return Arrays.asList("org", "currency", "amount", "credittype", 
				"isforward", "forwarddays", "benefitertype", "benefiter", 
				"benefiterother", "bizcontactor", "bizcontactinfo", 
				"validdate", "lastdate");
	}
	
	/**
	 * 付款单 - 超链接点击事件
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int rowIndex = evt.getRowIndex();
		// The event's row index selects the clicked row of the "entrys" entry, whose "payid" is
		// the payment bill's key.
		DynamicObject rowData = this.getModel().getEntryEntity("entrys").get(rowIndex);
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("cas_paybill");
		showParameter.setPkId(rowData.getLong("payid"));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.EDIT);
		this.getView().showForm(showParameter);
	}
	
}

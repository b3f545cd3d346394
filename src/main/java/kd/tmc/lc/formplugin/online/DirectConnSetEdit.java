/*
 * Bill plugin for direct-connection settings in which the fields depend on each other in a chain:
 * org, then banktype, then defaultaccount. Changing org clears banktype, and changing banktype
 * clears defaultaccount. The bank type picker opens only once an org is chosen. The default
 * account picker needs both org and bank type, and then lists accounts available to that org under
 * the chosen bank category.
 */
package kd.tmc.lc.formplugin.online;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DirectConnSetEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit bankType = this.getControl("banktype");
		bankType.addBeforeF7SelectListener(this);
		BasedataEdit acct = this.getControl("defaultaccount");
		acct.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldName = e.getProperty().getName();
		switch (fieldName) {
			case "org":
				this.getModel().setValue("banktype", null);
				break;
			case "banktype":
				this.getModel().setValue("defaultaccount", null);
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldName = event.getProperty().getName();
		switch (fieldName) {
			case "banktype":
				validateOrgNotNull(event);
				break;
			case "defaultaccount":
				dealDefaultAcct(event);
				break;
			default:
				break;
		}
	}

	/**
	 * Shows a tip and cancels the picker when org is empty. The boolean result is used by
	 * dealDefaultAcct, while the banktype case ignores it.
	 */
	private boolean validateOrgNotNull(BeforeF7SelectEvent event) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (EmptyUtil.isEmpty(org)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。","DirectConnSetEdit_1", "tmc-lc-formplugin", new Object[0]));
			event.setCancel(true);
			return false;
		}
		return true;
	}

	private void dealDefaultAcct(BeforeF7SelectEvent event) {
		// A missing org has already been reported and the picker cancelled, so this returns
		// without checking bank type.
		if (!validateOrgNotNull(event)) {
			return ;
		}
		
		DynamicObject bankType = (DynamicObject) this.getModel().getValue("banktype");
		if (EmptyUtil.isEmpty(bankType)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择银行类别。","DirectConnSetEdit_2",
					"tmc-lc-formplugin", new Object[0]));
			event.setCancel(true);
			return;
		}
		// Org and bank type are known to be set here. The account filter for the org is joined
		// with a condition that the account's bank category equals the selected bank type's
		// primary key.
		QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(
				((DynamicObject) this.getModel().getValue("org")).getLong("id"));
		qFilter.and(new QFilter("bank.bank_cate", "=", bankType.getPkValue()));
		List<QFilter> qFilters = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters();
		qFilters.add(qFilter);
	}
}

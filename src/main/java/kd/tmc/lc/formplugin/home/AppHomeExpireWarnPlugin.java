/*
 * Shows letter-of-credit bills that are close to expiry, for one of four bill entities chosen in
 * the "direction" field: "lc_lettercredit", "lc_arrival", "lc_receipt" or "lc_present". Every
 * filter change leads to loadEntryData. That method relabels and hides columns, queries bills
 * using a date window from transDate and getDateFilter plus organization limits, and batch-writes
 * the results into the "entrys" grid. A row hyperlink opens that bill in a new tab. The notify
 * button counts the selected rows for each business contact and sends each person one warning
 * message. Almost every method reads "direction", so the warn types, captions and queries only
 * make sense once it holds one of the four entity names.
 */
package kd.tmc.lc.formplugin.home;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.common.enums.WarnTypeEnum;
import kd.tmc.lc.common.property.LetterCreditProp;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 我的应用 信用证到期预警
 */
public class AppHomeExpireWarnPlugin extends AbstractTmcBillEdit implements BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * Field list handed to the load for letter-credit and receipt bills; buildDataLetterCredit
	 * reads these same names, so a field it reads should appear here.
	 */
	private static final String LETTER_CREDIT_QUERY_FIELD = "org,billno,bank,noticebank,applydate,creditno,currency,amount,bizcontactor,billstatus,creditstatus,validdate,lastdate,id";
	/**
	 * Field list for arrival and present bills, including "lettercredit", whose "number" fills the
	 * credit number column in buildDataArrivalPresent.
	 */
	private static final String ARRIVAL_PRESENT_QUERY_FIELD = "org,billno,arrivalno,arrivalcurrency,arrivalamount,arrivaldate,lettercredit,currency,amount,bizcontactor,endacceptdate,endpaydate,billstatus,arrivalstatus,validdate,lastdate,id";

	@Override
	public void registerListener(EventObject e) {
		// The base class registers its own listeners first, so this override only adds to them.
		super.registerListener(e);
		// Without this registration, click would never receive the notify button.
		this.addClickListeners("notitybutton");
		EntryGrid entryGrid = this.getControl("entrys");
		// Hyperlink cells in the grid are routed to hyperLinkClick on this plugin.
		entryGrid.addHyperClickListener(this);
		MulBasedataEdit orgEdit = this.getControl("statorg");
		// The organization picker may be absent from the layout; in that case no F7 filter is
		// attached.
		if(orgEdit != null){
			orgEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// Fills the grid as soon as the form is created, using whatever direction and window the
		// model holds by default.
		this.loadEntryData();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Only the "statorg" picker is filtered; any other F7 field opens unchanged.
		String property = beforeF7SelectEvent.getProperty().getName();
		if (StringUtils.equals(property, "statorg")){
			String entityName = (String) this.getModel().getValue("direction");
			// The permission lookup needs an entity name, so the picker is cancelled with a tip
			// until a direction is chosen.
			if (EmptyUtil.isEmpty(entityName)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写”统计方向“。", "AppHomeExpireWarnPlugin_34",
						"tmc-lc-formplugin", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			} else {
				String appId = this.getView().getFormShowParameter().getAppId();
				// Uses the same authorization lookup as queryBills, so the picker offers only
				// organizations that the query would also accept.
				List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entityName, "47150e89000000ac");
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
				// The condition is appended to the list's existing filters rather than replacing
				// them.
				qFilters.add(new QFilter("id", "in", orgIds));
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String key = args.getProperty().getName();
		// Each field that changes the result set triggers a full reload; any other field is
		// ignored.
		switch (key) {
			case "direction":
				// The combo items must be reset before loading, because queryBills reads
				// "warntype" and, for arrival and present, splits it on an underscore.
				this.setWarnTypeComboItems();
				this.loadEntryData();
				break;
			case "warntype":
			case "expireday":
			case "custexpireenddate":
			case "custexpirestartdate":
			case "day":
			case "statorg":
				this.loadEntryData();
				break;
			default:
				break;
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// Lowercasing makes the match against "notitybutton" independent of the key's case.
		String key = source.getKey().toLowerCase();
		switch (key) {
			case "notitybutton":
				this.executeWarnNotity();
				break;
			default:
				break;
		}
	}

	/**
	 * Relabels the grid columns for the current direction. For example, the org column reads as
	 * applicant, funding organization or beneficiary.
	 */
	private void setEntryShowStyle() {
		String entityName = (String) this.getModel().getValue("direction");
		OrgEdit orgEdit = this.getControl("org");
		DateEdit applyEdit = this.getControl("applydate");
		DateEdit endAcceptEdit = this.getControl("endacceptdate");
		DateEdit endPayEdit = this.getControl("endpaydate");
		AmountEdit amountEdit = this.getControl("arrivalamount");
		TextEdit arrivalNo = this.getControl("arrivalno");
		// Letter credits and receipts only change the org and date captions. Captions left over
		// from an earlier arrival or present direction stay on columns that setFieldShowOrHidden
		// then hides.
		if ("lc_lettercredit".equals(entityName)) {
			orgEdit.setCaption(new LocaleString(ResManager.loadKDString("开证人", "AppHomeExpireWarnPlugin_0", "tmc-lc-formplugin", new Object[0])));
			applyEdit.setCaption(new LocaleString(ResManager.loadKDString("登记日期", "AppHomeExpireWarnPlugin_1", "tmc-lc-formplugin", new Object[0])));
		} else if ("lc_arrival".equals(entityName)) {
			orgEdit.setCaption(new LocaleString(ResManager.loadKDString("资金组织", "AppHomeExpireWarnPlugin_3", "tmc-lc-formplugin", new Object[0])));
			applyEdit.setCaption(new LocaleString(ResManager.loadKDString("到单日期", "AppHomeExpireWarnPlugin_4", "tmc-lc-formplugin", new Object[0])));
			endAcceptEdit.setCaption(new LocaleString(ResManager.loadKDString("最迟承兑/付款确认日期", "AppHomeExpireWarnPlugin_5", "tmc-lc-formplugin", new Object[0])));
			endPayEdit.setCaption(new LocaleString(ResManager.loadKDString("最迟付款日期", "AppHomeExpireWarnPlugin_6", "tmc-lc-formplugin", new Object[0])));
			amountEdit.setCaption(new LocaleString(ResManager.loadKDString("到单金额", "AppHomeExpireWarnPlugin_8", "tmc-lc-formplugin", new Object[0])));
			arrivalNo.setCaption(new LocaleString(ResManager.loadKDString("到单编号", "AppHomeExpireWarnPlugin_9", "tmc-lc-formplugin", new Object[0])));
		} else if ("lc_receipt".equals(entityName)) {
			orgEdit.setCaption(new LocaleString(ResManager.loadKDString("受益人", "AppHomeExpireWarnPlugin_10", "tmc-lc-formplugin", new Object[0])));
			applyEdit.setCaption(new LocaleString(ResManager.loadKDString("登记日期", "AppHomeExpireWarnPlugin_1", "tmc-lc-formplugin", new Object[0])));

		} else if ("lc_present".equals(entityName)) {
			orgEdit.setCaption(new LocaleString(ResManager.loadKDString("资金组织", "AppHomeExpireWarnPlugin_3", "tmc-lc-formplugin", new Object[0])));
			applyEdit.setCaption(new LocaleString(ResManager.loadKDString("交单日期", "AppHomeExpireWarnPlugin_12", "tmc-lc-formplugin", new Object[0])));
			endAcceptEdit.setCaption(new LocaleString(ResManager.loadKDString("对方最迟承兑/付款确认日期", "AppHomeExpireWarnPlugin_13", "tmc-lc-formplugin", new Object[0])));
			endPayEdit.setCaption(new LocaleString(ResManager.loadKDString("对方最迟付款日期", "AppHomeExpireWarnPlugin_14", "tmc-lc-formplugin", new Object[0])));
			amountEdit.setCaption(new LocaleString(ResManager.loadKDString("交单金额", "AppHomeExpireWarnPlugin_16", "tmc-lc-formplugin", new Object[0])));
			arrivalNo.setCaption(new LocaleString(ResManager.loadKDString("交单编号", "AppHomeExpireWarnPlugin_17", "tmc-lc-formplugin", new Object[0])));
		}
		// Visibility is applied after the captions, so both always reflect the same direction.
		this.setFieldShowOrHidden(entityName);
	}

	/**
	 * Each direction shows its own status column and hides the other three; arrival and present
	 * also show the amount, number and two deadline columns, which the other two directions hide.
	 * An unrecognized direction changes nothing.
	 */
	private void setFieldShowOrHidden(String entityName) {
		if ("lc_lettercredit".equals(entityName)){
			this.getView().setVisible(true, "bank", "noticebank", LetterCreditProp.LETTERCREDIT_STATUS);
			this.getView().setVisible(false, "arrivalamount", "arrivalno", "endacceptdate", "endpaydate", LetterCreditProp.ARRIVAL_STATUS, LetterCreditProp.RECEIPT_STATUS, LetterCreditProp.PRESENT_STATUS);
		} else if ("lc_arrival".equals(entityName)){
			this.getView().setVisible(false, "bank", "noticebank", LetterCreditProp.LETTERCREDIT_STATUS, LetterCreditProp.RECEIPT_STATUS, LetterCreditProp.PRESENT_STATUS);
			this.getView().setVisible(true, "arrivalamount", "arrivalno", "endacceptdate", "endpaydate", LetterCreditProp.ARRIVAL_STATUS);
		} else if ("lc_receipt".equals(entityName)) {
			this.getView().setVisible(true, "bank", "noticebank", LetterCreditProp.RECEIPT_STATUS);
			this.getView().setVisible(false, "arrivalamount", "arrivalno", "endacceptdate", "endpaydate", LetterCreditProp.LETTERCREDIT_STATUS, LetterCreditProp.ARRIVAL_STATUS, LetterCreditProp.PRESENT_STATUS);
		} else if ("lc_present".equals(entityName)) {
			this.getView().setVisible(false, "bank", "noticebank", LetterCreditProp.LETTERCREDIT_STATUS, LetterCreditProp.ARRIVAL_STATUS, LetterCreditProp.RECEIPT_STATUS);
			this.getView().setVisible(true, "arrivalamount", "arrivalno", "endacceptdate", "endpaydate", LetterCreditProp.PRESENT_STATUS);
		}
	}

	/**
	 * Rebuilds the warn type choices for the current direction and writes the first choice as the
	 * default, so queryBills always finds a value that matches the direction.
	 */
	private void setWarnTypeComboItems() {
		String entityName = (String) this.getModel().getValue("direction");
		List<ComboItem> items = new ArrayList<>();
		// For these two entities the warn type value is used unchanged as the date field name in
		// getDateFilter.
		if ("lc_lettercredit".equals(entityName) || "lc_receipt".equals(entityName)) {
			items.add(new ComboItem(new LocaleString(WarnTypeEnum.VALIDDATE.getName()), WarnTypeEnum.VALIDDATE.getValue()));
			items.add(new ComboItem(new LocaleString(WarnTypeEnum.LASTDATE.getName()), WarnTypeEnum.LASTDATE.getValue()));
			// The default warn type is written without firing a property-change event. This stops
			// a second loadEntryData call, since the "direction" case calls loadEntryData itself right
			// after.
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "warntype", WarnTypeEnum.VALIDDATE.getValue());
		} else if ("lc_arrival".equals(entityName)) {
			// For arrival and present, queryBills keeps only the text before the first underscore
			// as the field name. The values therefore carry a suffix after an underscore to tell
			// the two directions apart.
			items.add(new ComboItem(new LocaleString(WarnTypeEnum.ARRIVALDATE_ARRIVAL.getName()), WarnTypeEnum.ARRIVALDATE_ARRIVAL.getValue()));
			items.add(new ComboItem(new LocaleString(WarnTypeEnum.ENDACCEPTDATE_ARRIVAL.getName()), WarnTypeEnum.ENDACCEPTDATE_ARRIVAL.getValue()));
			items.add(new ComboItem(new LocaleString(WarnTypeEnum.ENDPAYDATE_ARRIVALE.getName()), WarnTypeEnum.ENDPAYDATE_ARRIVALE.getValue()));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "warntype", WarnTypeEnum.ARRIVALDATE_ARRIVAL.getValue());
		} else if ("lc_present".equals(entityName)) {
			items.add(new ComboItem(new LocaleString(WarnTypeEnum.ARRIVALDATE_PRESENT.getName()), WarnTypeEnum.ARRIVALDATE_PRESENT.getValue()));
			items.add(new ComboItem(new LocaleString(WarnTypeEnum.ENDACCEPTDATE_PRESENT.getName()), WarnTypeEnum.ENDACCEPTDATE_PRESENT.getValue()));
			items.add(new ComboItem(new LocaleString(WarnTypeEnum.ENDPAYDATE_PRESENT.getName()), WarnTypeEnum.ENDPAYDATE_PRESENT.getValue()));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "warntype",WarnTypeEnum.ARRIVALDATE_PRESENT.getValue());
		}

		// Items are replaced as a whole; an unrecognized direction leaves the combo empty.
		ComboEdit warnTypeEdit = this.getControl("warntype");
		warnTypeEdit.setComboItems(items);
	}

	/**
	 * Central refresh: relabel columns, query, clear, then refill the grid.
	 */
	private void loadEntryData() {
		this.setEntryShowStyle();
		DynamicObject[] dataBills = this.queryBills();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are cleared before the null or empty check. Invalid input or an empty result
		// therefore leaves an empty grid, not stale rows from the previous filter.
		model.deleteEntryData("entrys");
		if(EmptyUtil.isNoEmpty(dataBills)){
			String entityName = (String) this.getModel().getValue("direction");
			// The rows are created inside beginInit and endInit as one batch, and updateView then
			// sends the rebuilt entry to the client.
			model.beginInit();
			TableValueSetter vs = new TableValueSetter();
			// Each builder declares its columns and adds row values in the same order; the two
			// lists must stay aligned position by position.
			if ("lc_lettercredit".equals(entityName) || "lc_receipt".equals(entityName)) {
				this.buildDataLetterCredit(dataBills, entityName, vs);
			} else if ("lc_arrival".equals(entityName) || "lc_present".equals(entityName)) {
				this.buildDataArrivalPresent(dataBills, entityName, vs);
			}
			model.batchCreateNewEntryRow("entrys", vs);
			model.endInit();
			this.getView().updateView("entrys");
		}
	}

	/**
	 * Validates the expiry window, combines the date, status and organization conditions, and
	 * loads the matching bills. It returns null after showing a tip when the input is invalid.
	 */
	private DynamicObject[] queryBills() {
		String expireDay = (String) this.getModel().getValue("expireday");
		if ("customday".equals(expireDay)) {
			int day = (int) this.getModel().getValue("day");
			// Example: 30 passes, while 0 or 366 shows the tip and stops the query.
			if (day <= 0 || day > 365){
				this.getView().showTipNotification(ResManager.loadKDString("提前预警天数必填且为小于等于365正整数。", "AppHomeExpireWarnPlugin_18", "tmc-lc-formplugin", new Object[0]));
				return null;
			}
		} else if("customrange".equals(expireDay)){
			Date endDate = (Date) this.getModel().getValue("custexpireenddate");
			if (endDate == null){
				this.getView().showTipNotification(ResManager.loadKDString("截止日期必填。", "AppHomeExpireWarnPlugin_32", "tmc-lc-formplugin", new Object[0]));
				return null;
			}
			Date startDate = (Date) this.getModel().getValue("custexpirestartdate");
			// Only the end date is required. Equal start and end dates pass because after is
			// strict.
			if (startDate != null && startDate.after(endDate)){
				this.getView().showTipNotification(ResManager.loadKDString("起始日期不能大于截止日期。", "AppHomeExpireWarnPlugin_33", "tmc-lc-formplugin", new Object[0]));
				return null;
			}
		}
		String entityName = (String) this.getModel().getValue("direction");
		String warnType = (String) this.getModel().getValue("warntype");
		if ("lc_arrival".equals(entityName) || "lc_present".equals(entityName)) {
			// A value of the form field_suffix becomes just field, the date column that is
			// filtered.
			warnType = warnType.split("_")[0];
		}
		// The date window applies to the column named by the warn type, so switching warn type
		// moves the filter to another date.
		QFilter filters = this.getDateFilter(warnType);
		DynamicObjectCollection statOrgList = (DynamicObjectCollection) this.getModel().getValue("statorg");
		// 指定统计组织
		if (EmptyUtil.isNoEmpty(statOrgList)) {
			// "statorg" is a multi-select; each selected entry holds its organization under
			// "fbasedataid".
			filters.and("org", "in", statOrgList.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
		}
		// If the direction matches none of the four entities, this list stays empty and an empty
		// array is returned without a query.
		List<Long> orgIds = new ArrayList<>();
		String appId = this.getView().getFormShowParameter().getAppId();
		String queryField = "";
		if ("lc_lettercredit".equals(entityName) || "lc_receipt".equals(entityName)) {
			// Closed credits are excluded whatever their dates.
			filters.and("creditstatus", "!=", LetterCreditStatusEnum.DONE_CLOSE.getValue());
			queryField = LETTER_CREDIT_QUERY_FIELD;
			if ("lc_lettercredit".equals(entityName)) {
				orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "lc_lettercredit", "47150e89000000ac");
			} else if ("lc_receipt".equals(entityName)) {
				orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "lc_receipt", "47150e89000000ac");
			}
		} else if ("lc_arrival".equals(entityName)) {
			// Arrivals in the ARRIVAL_PAY status are excluded.
			filters.and("arrivalstatus", "!=", ArrivalStatusEnum.ARRIVAL_PAY.getValue());
			queryField = ARRIVAL_PRESENT_QUERY_FIELD;
			orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "lc_arrival", "47150e89000000ac");
		} else if ("lc_present".equals(entityName)) {
			// Present bills whose "arrivalstatus" equals PRESENT_RECIECT are excluded.
			filters.and("arrivalstatus", "!=", PresentStatusEnum.PRESENT_RECIECT.getValue());
			queryField = ARRIVAL_PRESENT_QUERY_FIELD;
			orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "lc_present", "47150e89000000ac");
		}
		// With no authorized organization nothing can match, so the database is not queried.
		if(orgIds.size() <= 0){
			return new DynamicObject[0];
		}
		// This is ANDed with any "statorg" condition, so chosen organizations outside the user's
		// authority still yield no rows.
		filters.and("org", "in", orgIds);
		// The date field name is also passed as the final argument of the load.
		return TmcDataServiceHelper.load(entityName, queryField, filters.toArray(), warnType);
	}

	/**
	 * Writes letter-credit or receipt bills into the grid, one row per bill.
	 */
	private void buildDataLetterCredit(DynamicObject[] dataBills, String entityName, TableValueSetter vs) {
		vs.addField("org");
		vs.addField("billno");
		vs.addField("bank");
		vs.addField("noticebank");
		vs.addField("applydate");
		vs.addField("creditno");
		vs.addField("currency");
		vs.addField("amount");
		vs.addField("bizcontactor");
		vs.addField("billstatus");
		// The status column name comes from the entity suffix: "lc_lettercredit" gives
		// "lettercredit_status" and "lc_receipt" gives "receipt_status". Both are filled from
		// "creditstatus".
		vs.addField(entityName.split("_")[1] + "_status");
		vs.addField("validdate");
		vs.addField("lastdate");
		vs.addField("id");
		for (DynamicObject dataBill : dataBills) {
			// The bank column shows the bank's name, or an empty string when the bill has no bank.
			String openBank = "";
			DynamicObject bank = dataBill.getDynamicObject("bank");
			if (EmptyUtil.isNoEmpty(bank)) {
				openBank = bank.getString("name");
			}
			String noticeBank = dataBill.getString("noticebank");
			// For receipts the two bank columns swap. The bill's notice bank text goes into the
			// bank column, and the bank's name goes into the notice bank column when a bank is
			// set.
			if ("lc_receipt".equals(entityName)) {
				openBank = noticeBank;
				if (EmptyUtil.isNoEmpty(bank)) {
					noticeBank = bank.getString("name");
				}
			}
			DynamicObject currency = dataBill.getDynamicObject("currency");
			DynamicObject bizContactor = dataBill.getDynamicObject("bizcontactor");
			// Values follow the addField order above. Org is read without a null guard, while
			// currency and contact fall back to null when missing.
			vs.addRow(new Object[]{dataBill.getDynamicObject("org").getPkValue(),
					dataBill.getString("billno"),
					openBank,
					noticeBank,
					dataBill.getDate("applydate"),
					dataBill.getString("creditno"),
					EmptyUtil.isEmpty(currency) ? null : currency.getPkValue(),
					dataBill.getBigDecimal("amount"),
					EmptyUtil.isEmpty(bizContactor) ? null : bizContactor.getPkValue(),
					dataBill.getString("billstatus"),
					dataBill.getString("creditstatus"),
					dataBill.getDate("validdate"),
					dataBill.getDate("lastdate"),
					dataBill.getLong("id")});
		}
	}

	/**
	 * Writes arrival or present bills into the grid, one row per bill.
	 */
	private void buildDataArrivalPresent(DynamicObject[] dataBills, String entityName, TableValueSetter vs) {
		vs.addField("org");
		vs.addField("billno");
		vs.addField("arrivalno");
		vs.addField("arrivalcurrency");
		vs.addField("arrivalamount");
		vs.addField("applydate");
		vs.addField("creditno");
		vs.addField("currency");
		vs.addField("amount");
		vs.addField("bizcontactor");
		vs.addField("endacceptdate");
		vs.addField("endpaydate");
		vs.addField("billstatus");
		// "lc_arrival" gives "arrival_status" and "lc_present" gives "present_status"; both are
		// filled from "arrivalstatus".
		vs.addField(entityName.split("_")[1] + "_status");
		vs.addField("validdate");
		vs.addField("lastdate");
		vs.addField("id");

		for (DynamicObject dataBill : dataBills) {
			DynamicObject arrivalCurrency = dataBill.getDynamicObject("arrivalcurrency");
			DynamicObject letterCredit = dataBill.getDynamicObject("lettercredit");
			DynamicObject currency = dataBill.getDynamicObject("currency");
			DynamicObject bizContactor = dataBill.getDynamicObject("bizcontactor");
			// The date column declared as "applydate" receives "arrivaldate", and the credit
			// number column receives the linked letter credit's "number", or null without one.
			vs.addRow(new Object[]{dataBill.getDynamicObject("org").getPkValue(),
					dataBill.getString("billno"),
					dataBill.getString("arrivalno"),
					EmptyUtil.isEmpty(arrivalCurrency) ? null : arrivalCurrency.getPkValue(),
					dataBill.getBigDecimal("arrivalamount"),
					dataBill.getDate("arrivaldate"),
					EmptyUtil.isEmpty(letterCredit) ? null : letterCredit.getString("number"),
					EmptyUtil.isEmpty(currency) ? null : currency.getPkValue(),
					dataBill.getBigDecimal("amount"),
					EmptyUtil.isEmpty(bizContactor) ? null : bizContactor.getPkValue(),
					dataBill.getDate("endacceptdate"),
					dataBill.getDate("endpaydate"),
					dataBill.getString("billstatus"),
					dataBill.getString("arrivalstatus"),
					dataBill.getDate("validdate"),
					dataBill.getDate("lastdate"),
					dataBill.getLong("id")});
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// The bill opens under the entity of the current direction, so it matches the entity the
		// rows were loaded from.
		String entityName = (String) this.getModel().getValue("direction");
		int rowIndex = evt.getRowIndex();
		// The row index maps straight onto the "entrys" collection, because the grid is always
		// rebuilt from the model in loadEntryData.
		DynamicObject rowData = this.getModel().getEntryEntity("entrys").get(rowIndex);
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(entityName);
		// The row's "id" column holds the primary key written by the row builders.
		showParameter.setPkId(rowData.getLong("id"));
		// The bill opens in a new main tab, so the warning list stays open.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	private void executeWarnNotity() {
		EntryGrid entryGrid = this.getControl("entrys");
		int[] selectRows = entryGrid.getSelectRows();
		// With nothing selected, only a tip is shown and no message is sent.
		if(selectRows.length == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要预警通知的数据。", "AppHomeExpireWarnPlugin_19", "tmc-lc-formplugin", new Object[0]));
		} else {
			// The selected rows are grouped by business contact, and the number of rows is counted
			// for each person. For example, three rows for user A and one row for user B give A=3
			// and B=1. A row without a contact has nobody to notify.
			Map<Long, Integer> notityMap = new HashMap<>(16);
			for(int i = 0; i < selectRows.length; i ++){
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("entrys", selectRows[i]);
				DynamicObject bizContactor = rowEntity.getDynamicObject("bizcontactor");
				if (EmptyUtil.isEmpty(bizContactor)) {
					continue;
				}
				Long userId = (Long) bizContactor.getPkValue();
				notityMap.put(userId, (notityMap.getOrDefault(userId, 0) + 1));
			}
			// If no selected row has a contact, the map is empty and no message is sent.
			this.sendMessageInfo(notityMap);
		}
	}

	/**
	 * Sends one message per contact, whose title carries that contact's row count and whose texts
	 * depend on direction and warn type.
	 */
	private void sendMessageInfo(Map<Long, Integer> notityMap) {
		String entityName = (String) this.getModel().getValue("direction");
		String warnType = (String) this.getModel().getValue("warntype");
		// One message object is reused; each pass sets the tag, title, content, link, recipient
		// and type again before sending.
		MessageInfo message = new MessageInfo();
		for (Map.Entry<Long, Integer> entry : notityMap.entrySet()){
			// The defaults are the letter-credit texts; the branches below overwrite all three for
			// the other directions.
			String tag = ResManager.loadKDString( "开证处理", "AppHomeExpireWarnPlugin_20", "tmc-lc-formplugin", new Object[0]);
			String warnCaption = ResManager.loadKDString( "开证-%s", "AppHomeExpireWarnPlugin_21", "tmc-lc-formplugin", new Object[]{WarnTypeEnum.getName(warnType)});
			// The content embeds the tag, so it is rebuilt in each branch after the tag changes.
			String content = ResManager.loadKDString( "请进入PC端“开证管理-%s”菜单，或点击以下链接快速处理。", "AppHomeExpireWarnPlugin_22", "tmc-lc-formplugin", new Object[]{tag});
			if ("lc_arrival".equals(entityName)) {
				tag = ResManager.loadKDString( "到单处理", "AppHomeExpireWarnPlugin_23", "tmc-lc-formplugin", new Object[0]);
				warnCaption = ResManager.loadKDString( "到单-%s", "AppHomeExpireWarnPlugin_24", "tmc-lc-formplugin", new Object[]{WarnTypeEnum.getName(warnType)});
				content = ResManager.loadKDString( "请进入PC端“开证管理-%s”菜单，或点击以下链接快速处理。", "AppHomeExpireWarnPlugin_22", "tmc-lc-formplugin", new Object[]{tag});
			} else if ("lc_receipt".equals(entityName)) {
				tag = ResManager.loadKDString( "收证处理", "AppHomeExpireWarnPlugin_25", "tmc-lc-formplugin", new Object[0]);
				warnCaption = ResManager.loadKDString( "收证-%s", "AppHomeExpireWarnPlugin_26", "tmc-lc-formplugin", new Object[]{WarnTypeEnum.getName(warnType)});
				content = ResManager.loadKDString( "请进入PC端“收证管理-%s”菜单，或点击以下链接快速处理。", "AppHomeExpireWarnPlugin_27", "tmc-lc-formplugin", new Object[]{tag});
			} else if ("lc_present".equals(entityName)) {
				tag = ResManager.loadKDString( "交单处理", "AppHomeExpireWarnPlugin_28", "tmc-lc-formplugin", new Object[0]);
				warnCaption = ResManager.loadKDString( "交单-%s", "AppHomeExpireWarnPlugin_29", "tmc-lc-formplugin", new Object[]{WarnTypeEnum.getName(warnType)});
				content = ResManager.loadKDString( "请进入PC端“收证管理-%s”菜单，或点击以下链接快速处理。", "AppHomeExpireWarnPlugin_27", "tmc-lc-formplugin", new Object[]{tag});
			}
			// Positional placeholders: a contact with 3 selected rows gets a title with 3 as the
			// first argument and the direction's warn caption as the second.
			String title = String.format(ResManager.loadKDString("您有%1$s条“%2$s”，请及时处理。", "AppHomeExpireWarnPlugin_30", "tmc-lc-formplugin", new Object[0]), entry.getValue(), warnCaption);
			message.setTag(tag);
			message.setTitle(title);
			message.setContent(content);
			// The link opens the list view of the current direction's entity, not the single bill.
			message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=" + entityName + "&type=list");
			// Each message goes to exactly one user, the contact this count belongs to.
			message.setUserIds(Collections.singletonList(entry.getKey()));
			message.setType("warning");
			MessageCenterServiceHelper.sendMessage(message);
		}
		// Shown once after the loop, whatever the number of messages sent.
		this.getView().showSuccessNotification(ResManager.loadKDString("预警通知成功。", "AppHomeExpireWarnPlugin_31", "tmc-lc-formplugin", new Object[0]));
	}

	/**
	 * Builds a filter on the given date column. The upper bound always applies; the lower bound
	 * applies only when the window has a start. A custom range without a start date therefore
	 * matches every bill dated up to the end, including earlier ones.
	 */
	public QFilter getDateFilter(String dateFieldName) {

		Pair<Date, Date> dateRange = transDate();
		Date startDate = dateRange.getLeft();
		Date endDate = dateRange.getRight();
		QFilter dateFilter = new QFilter(dateFieldName, "<=", endDate);

		if (startDate != null) {
			dateFilter.and(new QFilter(dateFieldName, ">=", startDate));
		}
		return dateFilter;
	}

	/**
	 * Turns "expireday" into a start and end date. Both default to the current date, so a value
	 * not handled below keeps that default window.
	 */
	private Pair<Date, Date> transDate() {
		Date startDate = DateUtils.getCurrentDate();
		Date endDate = DateUtils.getCurrentDate();
		String expireday = (String) this.getModel().getValue("expireday");
		if ("thisweek".equals(expireday)) {
			// This week runs from the week's first day to its last date.
			startDate = DateUtils.getFirstDayOfWeek(startDate);
			endDate = DateUtils.getMaxWeekDate(endDate);
		} else if ("thismonth".equals(expireday)) {
			startDate = DateUtils.getFirstDayOfMonth(startDate);
			endDate = DateUtils.getMaxMonthDate(endDate);
		} else if ("nextweek".equals(expireday)) {
			startDate = DateUtils.getNextWeekMonday(startDate);
			// The end of next week is computed from the next Monday, not from today, so it falls
			// on next week's last date.
			endDate = DateUtils.getMaxWeekDate(startDate);
		} else if ("nextmonth".equals(expireday)) {
			startDate = DateUtils.getFirstDateOfNextMonth(startDate);
			// Likewise, the month end is taken from the first day of next month.
			endDate = DateUtils.getMaxMonthDate(startDate);
		} else if ("customrange".equals(expireday)) {
			// The custom start may be null; getDateFilter then drops the lower bound.
			startDate = (Date) this.getModel().getValue("custexpirestartdate");
			endDate = (Date) this.getModel().getValue("custexpireenddate");
			endDate = DateUtils.getDataFormat(endDate, false);
		} else if ("customday".equals(expireday)) {
			// Example: with day 30 the window starts today and ends 30 days later. queryBills has
			// already limited day to 1 through 365 before this runs.
			endDate = DateUtils.getNextDay(endDate, (Integer) this.getModel().getValue("day"));
			endDate = DateUtils.getDataFormat(endDate, false);
		}
		return Pair.of(startDate, endDate);
	}
}

/*
 * Edit-form logic for a letter-of-credit business application that opens, edits, repeals or closes
 * a card, with the behaviour chosen by the biztype value. When a letter credit is picked, it
 * copies that credit's head fields, entry rows and attachments into the form, then either locks
 * fields (edit) or loads fee details (repeal and close). It also narrows the F7 lists for letter
 * credit and surety bill and keeps the single surety entry row in step with the chosen bill. State
 * is shared through the page cache key "biztype" and the "lettercredit" custom parameter.
 * afterCreateNewData presets the form from that parameter, and afterBindData reads it before
 * removing it.
 */
package kd.tmc.lc.formplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.LetterBizTypeEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.property.LetterCreditProp;
import kd.tmc.lc.formplugin.helper.DebtRelateSuretyHelper;
import kd.tmc.lc.formplugin.resource.LcFormResourceEnum;

public class BizApplyEdit extends BizApplyGuaUseEntryPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * Used to log the filters built for the surety bill F7 list.
	 */
	private static final Log logger = LogFactory.getLog(BizApplyGuaUseEntryPlugin.class);
	
	/**
	 * Stored in the page cache under its own name as a marker when amount or amountscaleupper
	 * changes on an application that is not an open-card one.
	 */
	protected static final String CREDITCHOOSE = "CREDITCHOOSE";
	/**
	 * Property names never copied from the letter credit, on the head or in entrys rows: identity,
	 * numbering, status, audit-trail fields and the application's own reason, date and entries.
	 */
	protected static final List<String> NO_COPY_PROPERTIES = Arrays.asList("entrys", "id", "seq", "creditno", "billno", "billstatus", "billhead_lk",
			"creator", "creator_id", "creatortime", "modifier", "modifytime", "auditor", "auditdate", "multilanguagetext", "applydate", "applyreason",
			"feedetail", "entry_gcontract");
	/**
	 * Head properties that letterCreditChgEvt copies without firing propertyChanged.
	 */
	protected static final List<String> NO_PROPCHG_PROPERTIES = Arrays.asList("guarantee", "credittype", "bank", "amount", "amountscaleupper",
			"promisrate", "suretycur", "suretymoney", "creditamount");
	
	/**
	 * Select list for the cfm_feebill query in loadFeeDetail; the entry.* columns bring
	 * entry-level values, and each returned row becomes one feedetail row.
	 */
	private static final String FEEBILL_FIELDS = "id,billno,billstatus,org,feescheme,feetype,paydate,currency,amountrate,payamt,feeacctbank,"
			+ "settlementtype,oppunittype,oppunit,oppunittext,oppacctbank,oppbebank,issettle,feesource,description,entry.id,entry.producttype,"
			+ "entry.srcbillno,entry.srcbillid,entry.feedetailamt,entry.remark,entry.srcstatus,entry.excrate";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 开证基本信息引入
		BasedataEdit letterCredit = this.getControl("lettercredit");
		letterCredit.addBeforeF7SelectListener(this);
		// 担保协议编号过滤
		BasedataEdit suretyBill = this.getControl("suretybill");
		suretyBill.addBeforeF7SelectListener(this);
		EntryGrid entry = this.getControl("entry_surety");
		// The surety grid is looked up by key and may be absent, so the hyperlink listener is
		// added only when it exists.
		if(entry != null) {
			entry.addHyperClickListener(this);
		}
	}
	// 新建时初始化信用证字段及申请原因默认值
	@Override
	public void afterCreateNewData(EventObject e) {
		
		// This runs before the custom parameter is applied, so for a non-open type lettercredit is
		// first cleared and then set from the parameter below.
		initSetCreditAndReason();
		
		if(this.getView().getFormShowParameter().getCustomParams().containsKey("lettercredit")) {
			// 得到开证单据id
			Object id = this.getView().getFormShowParameter().getCustomParams().get("lettercredit");
			// Presets lettercredit and biztype from the caller's parameters so the application
			// starts from a given credit.
			this.getModel().setValue("lettercredit", id);
			String bizType = (String) this.getView().getFormShowParameter().getCustomParams().get("biztype");
			getModel().setValue("biztype", bizType);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setCreditAndReason();
		String bizType = (String) this.getModel().getValue("biztype");
		// The parameter is still present here; it is removed only after setBizTypeEnable, which
		// skips restricting the biztype options while it exists.
		if(this.getView().getFormShowParameter().getCustomParams().containsKey("lettercredit")) {
			// The credit and type came from the caller, so both are locked and the submit button
			// is shown.
			this.getView().setEnable(false, "lettercredit", "biztype");
			this.getView().setVisible(true, "bar_submit");
			// 带入信用证信息
			this.letterCreditChgEvt();
			// Guarantee tab is shown for open and edit types and hidden for close and repeal.
			this.getView().setVisible(!LetterBizTypeEnum.CLOSE_CARD.getValue().equals(bizType) &&
					 !LetterBizTypeEnum.REPEAL_CARD.getValue().equals(bizType), LetterCreditProp.TABPAGE_GUARANTEE);
		} else if (!LetterBizTypeEnum.EDIT_CARD.getValue().equals(bizType)){
			// Without a preset credit, every type except edit hides the guarantee tab.
			this.getView().setVisible(Boolean.FALSE, LetterCreditProp.TABPAGE_GUARANTEE);
		}
		if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()
				&& (LetterBizTypeEnum.EDIT_CARD.getValue().equals(bizType)
						|| LetterBizTypeEnum.REPEAL_CARD.getValue().equals(bizType)
						|| LetterBizTypeEnum.CLOSE_CARD.getValue().equals(bizType))) { 
			// 改证申请、撤证申请、关证申请默认值为空
			getModel().setValue("applyreason", null);
		}
		if (this.getView().getFormShowParameter().getCustomParams().containsKey("TrackUp")) {
			// A form opened with the TrackUp parameter hides the audit button.
			this.getView().setVisible(false, "bar_audit");
		}
		// 受益人类型为组织时通知行必录
		initBenefitType();
		// 根据参数控制业务类型可选项
		setBizTypeEnable();
		// Removing the key lets later org changes run setBizTypeEnable fully and keeps later binds
		// from re-importing the credit.
		this.getView().getFormShowParameter().getCustomParams().remove("lettercredit");
		// 编辑状态下非开证申请不可改业务类型，改证申请锁定信息
		if(OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
			if(!LetterBizTypeEnum.OPEN_CARD.getValue().equals(bizType)) {
				// This runs after setBizTypeEnable, so its re-enabling of biztype is overridden
				// here for non-open types.
				this.getView().setEnable(false, "biztype");
			}
			if (LetterBizTypeEnum.EDIT_CARD.getValue().equals(bizType)) {
				this.setInfoEnable(false);
				// showGContract, from the parent plugin, decides whether an edit application shows
				// the guarantee tab.
				if (showGContract()) {
					this.getView().setVisible(Boolean.TRUE, LetterCreditProp.TABPAGE_GUARANTEE); 
				} else {
					this.getView().setVisible(Boolean.FALSE, LetterCreditProp.TABPAGE_GUARANTEE);
				}
			}
		}
		// 初始化担保信息
		DebtRelateSuretyHelper.initSuretyColumn(this.getView(), this.getModel());
		DebtRelateSuretyHelper.fillSuretyEntry(this.getModel());
		this.getModel().setValue("lowstr", LcFormResourceEnum.LetterCreditBaseEdit_0.loadKDString());
		this.getModel().setValue("upperstr", LcFormResourceEnum.LetterCreditBaseEdit_1.loadKDString());
		// Resets the dirty flag so the values set during binding do not count as user changes.
		this.getModel().setDataChanged(false);
	}

	// 受益人类型为组织时通知行必录
	private void initBenefitType(){
		// Any value other than bos_org, including null, makes the notification bank optional.
		String benefitType = (String) getModel().getValue("benefitertype");
		if ("bos_org".equals(benefitType)) {
			TmcViewInputHelper.registerMustInput(this.getView(), true, "basenoticebank");
		} else {
			TmcViewInputHelper.registerMustInput(this.getView(), false, "basenoticebank");
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// 审核成功后从变更信息页签切回基本信息页签
		if("audit".equals(operateKey) && args.getOperationResult().isSuccess()) {
			Tab tab = this.getControl(LetterCreditProp.TABAP);
			// Switches back only from the modify-info tab; any other current tab is left as it is.
			if(tab != null && LetterCreditProp.TABPAGE_MODIFYINFO.equals(tab.getCurrentTab())) {
				tab.activeTab(LetterCreditProp.BASE_TABPAGEAP);
			}
		}
	}
	
	// 业务类型可选限制
	private void setBizTypeEnable() {
		// Rebuilds the biztype options. Open and edit are always offered, and repeal and close
		// depend on the org's app parameters. Example: repeal enabled and close disabled gives
		// open, edit, repeal, and a stored close value is then reset to open. Nothing happens when
		// org is empty or a preset credit parameter exists.
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (EmptyUtil.isNoEmpty(org) && !this.getView().getFormShowParameter().getCustomParams()
				.containsKey("lettercredit")) {
			boolean isApplyRepeal = LcParameterHelper.getAppBoolParameter(org.getLong("id"),
					LetterCreditProp.IS_APPLY_REPEAL);
			boolean isApplyClose = LcParameterHelper.getAppBoolParameter(org.getLong("id"),
					LetterCreditProp.IS_APPLY_CLOSE);
			List<ComboItem> items = new ArrayList<ComboItem>();
			// Re-enables biztype; afterBindData may disable it again right after this call.
			this.getView().setEnable(true, "biztype");
			items.add(new ComboItem(new LocaleString(LetterBizTypeEnum.OPEN_CARD.getName()),
					LetterBizTypeEnum.OPEN_CARD.getValue()));
			items.add(new ComboItem(new LocaleString(LetterBizTypeEnum.EDIT_CARD.getName()),
					LetterBizTypeEnum.EDIT_CARD.getValue()));
			setBizTypeItems(items, isApplyRepeal, LetterBizTypeEnum.REPEAL_CARD);
			setBizTypeItems(items, isApplyClose, LetterBizTypeEnum.CLOSE_CARD);
			ComboEdit property = this.getControl("biztype");
			property.setComboItems(items);
			
			// 当前业务类型在可选范围内
			Set<String> bizTypes = items.stream().map(o -> o.getValue()).collect(Collectors.toSet());
			String bizType = (String) this.getModel().getValue("biztype");
			// A null biztype is also absent from the set and is therefore reset to open.
			if (!bizTypes.contains(bizType)) {
				this.getModel().setValue("biztype", LetterBizTypeEnum.OPEN_CARD.getValue());
			}
		}
	}
	
	/**
	 * Appends the option for bizTypeEnum only when its parameter flag is true.
	 */
	private void setBizTypeItems(List<ComboItem> items, boolean isApply, LetterBizTypeEnum bizTypeEnum) {
		if (isApply) {
			items.add(new ComboItem(new LocaleString(bizTypeEnum.getName()), bizTypeEnum.getValue()));
		}
	}

	/**
	 * Reacts to a biztype change. Open hides the credit field, makes it and the reason optional
	 * and silently sets the reason to the open-card name. Other types show the credit field, make
	 * both required, blank the reason and clear the credit.
	 */
	private void initSetCreditAndReason() {
		
		String bizType = (String) getModel().getValue("biztype");
		// 开证申请单没有基础信息关联信息
		if(LetterBizTypeEnum.OPEN_CARD.getValue().equals(bizType)) {
			this.getView().setVisible(false, "lettercredit");
			//  申请原因、信用证信息不必录  申请原因默认开证
			TmcViewInputHelper.registerMustInput(this.getView(), false, "applyreason", "lettercredit");
			TmcViewInputHelper.setValWithoutDataChanged(getModel(), "applyreason", LetterBizTypeEnum.OPEN_CARD.getName());
			
			DynamicObject letterCredit = (DynamicObject) this.getModel().getValue("lettercredit");
			if (EmptyUtil.isNoEmpty(letterCredit)) {
				// A letter credit still held while switching to open triggers the refresh
				// operation.
				this.getView().invokeOperation("refresh");
			} 
		}else {
			// The business type is cached here because clearing lettercredit on the next lines
			// leads to letterCreditChgEvt, which reads the cached value back.
			getPageCache().put("biztype", bizType);
			this.getView().setVisible(true, "lettercredit");
			TmcViewInputHelper.registerMustInput(this.getView(), true, "applyreason", "lettercredit");
			TmcViewInputHelper.setValWithoutDataChanged(getModel(), "applyreason", ""); 
			this.getModel().setValue("lettercredit", null);
		}
	}
	
	/**
	 * Bind-time counterpart of initSetCreditAndReason: it sets visibility and required flags but
	 * changes no values.
	 */
	private void setCreditAndReason() {
		String bizType = (String) getModel().getValue("biztype");
		// 开证申请单没有基础信息关联信息
		if(LetterBizTypeEnum.OPEN_CARD.getValue().equals(bizType)) {
			this.getView().setVisible(false, "lettercredit");
			//  申请原因、信用证信息不必录
			TmcViewInputHelper.registerMustInput(this.getView(), false, "applyreason", "lettercredit");
		}else {
			this.getView().setVisible(true, "lettercredit");
			TmcViewInputHelper.registerMustInput(this.getView(), true, "applyreason", "lettercredit");
			DynamicObject letterCredit = (DynamicObject) this.getModel().getValue("lettercredit");
			if (EmptyUtil.isNoEmpty(letterCredit)) {
				// When the credit already has arrivals, its currency and credit limit may no
				// longer change on the application.
				if(LetterCreditHelper.isHaveArrival(letterCredit)) {
					// 信用证到单时，不可改币别、额度
					this.getView().setEnable(false, "creditlimit", "currency");
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
		String property = evt.getProperty().getName();
		// 信用证下拉按组织及业务类型过滤
		if ("lettercredit".equals(property)) {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			List<QFilter> qFilters = filterParam.getQFilters();
			// Letter credits are limited to the application's org; the type-specific exclusions
			// below are ANDed onto this filter.
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			Long orgId = org.getLong("id");
			QFilter qFilter = new QFilter("org", "=", orgId);
			String bizType = (String) this.getModel().getValue("biztype");
			if (LetterBizTypeEnum.REPEAL_CARD.getValue().equals(bizType)) {
				// 撤证申请时，剔除已有到单登记的信用证
				QFilter arrFilter = new QFilter("lettercredit", "!=", null);
				arrFilter.and(new QFilter("arrivalstatus", "=", ArrivalStatusEnum.ARRIVAL_REGISTER.getValue()));
				DynamicObjectCollection arrivals = QueryServiceHelper.query("lc_arrival", "lettercredit", arrFilter.toArray());
				if (EmptyUtil.isNoEmpty(arrivals)) {
					Set<Long> registeredLetterIds = arrivals.stream().map(s -> s.getLong("lettercredit")).collect(Collectors.toSet());
					qFilter.and("id", "not in", registeredLetterIds);
				}
			} else if (LetterBizTypeEnum.CLOSE_CARD.getValue().equals(bizType)) {
				// 关证申请时，信用证对应到单的“待处理金额”合计不为0时，信用证不允许选择
				QFilter arrFilter = new QFilter("lettercredit", "!=", null);
				DynamicObjectCollection arrivals = QueryServiceHelper.query("lc_arrival", "lettercredit,todoamount", arrFilter.toArray());
				if (EmptyUtil.isNoEmpty(arrivals)) {
					Map<Long, List<DynamicObject>> arrivalsByLetter = arrivals.stream().collect(Collectors.groupingBy(s -> s.getLong("lettercredit")));
					List<Long> pendingLetterIds = new ArrayList<>(16);
					for (Map.Entry<Long, List<DynamicObject>> letterArrivals : arrivalsByLetter.entrySet()) {
						BigDecimal todoAmount = letterArrivals.getValue().stream().map(s -> s.getBigDecimal("todoamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
						// compareTo treats 0.00 and 0 as equal, which equals would not.
						if (todoAmount.compareTo(BigDecimal.ZERO) != 0) {
							pendingLetterIds.add(letterArrivals.getKey());
						}
					}
					if (!pendingLetterIds.isEmpty()) {
						qFilter.and("id", "not in", pendingLetterIds);
					}
				}
			}
			// The combined org filter is added in every branch, including open and edit.
			qFilters.add(qFilter);
		} else if ("suretybill".equals(property)) {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			List<QFilter> filters = new ArrayList<>(2);
			if (EmptyUtil.isNoEmpty(org)) {
				// Without an org, surety bills are not limited by organisation.
				filters.add(new QFilter("org", "=", org.getPkValue()));				
			}
			// 担保协议编号过滤  若担保方式不含保证金或保证金比例为空 则不可关联
			String guaWay = (String) getModel().getValue("guarantee");
			// guarantee holds comma-separated way codes; empty pieces are dropped, so ",a,b,"
			// gives [a, b].
			List<String> guaWayList = Arrays.stream(guaWay.split(",")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toList());
			BigDecimal proMisRate = (BigDecimal) getModel().getValue("promisrate");
			if (!guaWayList.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue()) ||
					EmptyUtil.isEmpty(proMisRate) || proMisRate.compareTo(Constants.ZERO) == 0) {
				// An always-false condition empties the list when margin is not a guarantee way or
				// the rate is null or zero.
				filters.add(QFilter.of("1!=1"));				
			}
			DynamicObject suretyCur = (DynamicObject) getModel().getValue("suretycur");
			if (EmptyUtil.isNoEmpty(suretyCur)) {
				filters.add(new QFilter("currency", "=", suretyCur.getPkValue()));
			}
			BigDecimal suretyMoney = (BigDecimal) getModel().getValue("suretymoney");
			if (EmptyUtil.isNoEmpty(suretyMoney)) {
				// Only bills whose remaining amount covers the required surety money are offered.
				filters.add(new QFilter("surplusamount", ">=", suretyMoney));
			}
			QFilter suretyFilter = new QFilter("investvarieties.islimitsurety", "=", false);
			// Pre-queries the surety bills whose investment variety is not surety-limited and
			// restricts the list to those ids.
			DynamicObjectCollection suretyIds = QueryServiceHelper.query("fbd_suretybill", "id", new QFilter[] { suretyFilter });
			filters.add(new QFilter("id", "in", suretyIds.stream().map(d -> d.getLong("id"))
					.collect(Collectors.toList())));
			logger.info("BizApply suretyBill filters:" + filters.toString());
			showParameter.setMultiSelect(false);
			showParameter.getListFilterParameter().getQFilters().addAll(filters);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String property = e.getProperty().getName();
		// Only the first change-set entry is read; its row index matters for the suretybill entry
		// field.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (property) {
		// 基础信息页签
		case "lettercredit":// 信用证
			this.letterCreditChgEvt();
			break;
		case "biztype":// 业务类型
			// Changing the type reinitialises credit and reason and unlocks fields that an edit
			// application had locked.
			this.initSetCreditAndReason();
			// 其他信息可编辑
			this.setInfoEnable(true);
			break;
		case "org":// 申请组织
			this.setBizTypeEnable();
			break;
		case "currency":// 币别
            DebtRelateSuretyHelper.initSuretyColumn(this.getView(), this.getModel());
			// 币别变化时，重载保证金
			DebtRelateSuretyHelper.suretyMoneyChgEvt(this.getView(), this.getModel());
			break;
		case "credittype":// 授信类型
		case "bank":
		case "creditamount":
			String bizType = (String) this.getModel().getValue("biztype");
			if(LetterBizTypeEnum.OPEN_CARD.getValue().equals(bizType)) {
				// On an open application, a change of credit type, bank or credit amount clears
				// the chosen credit limit; other types keep it.
				this.clearCreditLimit();
			}
			break;
		case "amountscaleupper":
		case "amount":
			bizType = (String) this.getModel().getValue("biztype");
			if(LetterBizTypeEnum.OPEN_CARD.getValue().equals(bizType)) {
				this.clearCreditLimit();
			}else {
				getPageCache().put(CREDITCHOOSE,CREDITCHOOSE);
			}
			// 填充担保要求
			DebtRelateSuretyHelper.suretyMoneyChgEvt(this.getView(), this.getModel());
			break;
		case "benefitertype":
			initBenefitType();
			break;
		case "basenoticebank":
			// 通知行带出名称
			DynamicObject baseNoticeBank = (DynamicObject) this.getModel().getValue("basenoticebank");
			if (EmptyUtil.isNoEmpty(baseNoticeBank)) {
				// Copies the bank's name into the text field silently; clearing the bank leaves
				// the text as it was.
				TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "noticebank", baseNoticeBank.get("name"));
			}
			break;
		case "suretybill":
			this.entrySuretyChgEvt(rowIndex, newValue);
			break;
		case "guarantee":
            DebtRelateSuretyHelper.initSuretyColumn(this.getView(), this.getModel());
			break;
		case "promisrate": // 保证金比例
		case "suretycur":
			DebtRelateSuretyHelper.suretyMoneyChgEvt(this.getView(), this.getModel());
			break;
		case "suretymoney": // 保证金
			// The new surety money is passed on to recompute the actual credit money.
			DebtRelateSuretyHelper.actualCreditMoneyChgEvt(this.getView(), this.getModel(), (BigDecimal) newValue); 
			break;
		default:
			break;
		}
	}

	// 担保协议分录变化时
	private void entrySuretyChgEvt(int rowIndex, Object newValue) {
		// A selected bill is re-queried for amount, currency and surplus to fill its row; a
		// cleared bill blanks those columns in the same row without change events.
		if (EmptyUtil.isNoEmpty(newValue)) {
			DynamicObject suretyBill = (DynamicObject) this.getModel().getValue("suretybill", rowIndex);
			DynamicObject surety = QueryServiceHelper.queryOne("fbd_suretybill", String.join(",", "id", "amount", "currency", "surplusamount"),
					new QFilter[] { new QFilter("id", "=", suretyBill.getPkValue()) });
			DebtRelateSuretyHelper.fillSuretyEntry(this.getModel(), surety);
		} else {
			// 清空币别、金额、余额
			String[] resetFields = new String[] { "suretycurrency", "suretyamount",
					"suretysurplusamount" };
			TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), rowIndex, resetFields);
		}
	}

	// 清空授信额度
	private void clearCreditLimit() {
		DynamicObject creditLimit = (DynamicObject) this.getModel().getValue("creditlimit");
		// Writes null only when a limit is set, avoiding a change event when it is already empty.
		if (EmptyUtil.isNoEmpty(creditLimit)) {
			this.getModel().setValue("creditlimit", null);
		}
	}
	
	// 信用证信息引入会带入基础信息单据的信息
	private void letterCreditChgEvt() {
		// 基础信息引入带出
		DynamicObject letterCredit_f7 = (DynamicObject) this.getModel().getValue("lettercredit");
		// Clearing the credit refreshes the form and restores biztype from the page cache written
		// by initSetCreditAndReason, then unlocks an edit application.
		if(EmptyUtil.isEmpty(letterCredit_f7)) {
			// 刷新页面
			this.getView().invokeOperation("refresh");
			String bizType = getPageCache().get("biztype");
			this.getModel().setValue("biztype",bizType);
			// 可编辑
			if (LetterBizTypeEnum.EDIT_CARD.getValue().equals(bizType)) {
				this.setInfoEnable(true);
			}
			return;
		}
		// 删除分录
		this.getModel().deleteEntryData("entrys");
		// The full credit is loaded because the F7 value may not carry every field that is copied.
		DynamicObject letterCredit = TmcDataServiceHelper.loadSingle(letterCredit_f7.getLong("id"), "lc_lettercredit");
		// 担保方式先赋值
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantee", letterCredit.get("guarantee"));
		// 主表数据拷贝
		DataEntityPropertyCollection propertyCol = letterCredit.getDataEntityType().getProperties();
		DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
		for(IDataEntityProperty prop : propertyCol) {
			// Entry collections are skipped here and copied row by row below.
			if (prop instanceof EntryProp) {
				continue;
			}
			String propName = prop.getName();
			// Only names present on both entity types and not in the exclusion list are copied.
			if (!NO_COPY_PROPERTIES.contains(propName) && props.containsKey(propName)) {
				// Fields in NO_PROPCHG_PROPERTIES and the head credit-limit field are copied
				// silently. Their change handlers would otherwise clear the credit limit or
				// recompute the surety money while the copy is still half done.
				if (NO_PROPCHG_PROPERTIES.contains(propName) || propName
						.equals(GuaranteeUseHelper.getBizPropName(this.getModel().getDataEntityType().getName(), "head_creditlimit"))) {
					TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, letterCredit.get(propName));
				} else {
					this.getModel().setValue(propName, letterCredit.get(propName));
				}			
			}
		}
		// 分录拷贝
		DynamicObjectCollection entryCol = letterCredit.getDynamicObjectCollection("entrys");
		propertyCol = this.getModel().getEntryEntity("entrys").getDynamicObjectType().getProperties();
		for(DynamicObject entry : entryCol) {
			int index = this.getModel().createNewEntryRow("entrys");
			for(IDataEntityProperty prop : propertyCol) {
				// A column is copied only when the source row type also has it.
				if(!NO_COPY_PROPERTIES.contains(prop.getName()) && entry.getDataEntityType().getProperties().containsKey(prop.getName())) {
					this.getModel().setValue(prop.getName(), entry.get(prop.getName()), index);
				}
			}
			// 分录id单独处理
			this.getModel().setValue("entrys.id", null,index);
		}
		// 附件拷贝
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("lc_lettercredit", letterCredit_f7.getLong("id"), "attachmentpanel");
		if (attachments.size() > 0) {
			List<Map<String, Object>> attaList = TmcAttachmentHelper.copyAttachment(attachments, "lc_bizapply");
			Map<String, Object> attacheMentInfo = new HashMap<>(16);
			attacheMentInfo.put("attachmentpanel", attaList);
			// Copied attachments are placed in the page cache under a page-specific key, and the
			// panel is refreshed to show them.
			this.getView().getPageCache().put("TampAttCache" + this.getView().getPageId(), SerializationUtils.toJsonString(attacheMentInfo));
			this.getView().updateView("attachmentpanel");
		}
		
		String bizType = (String) this.getModel().getValue("biztype");
		// 改证申请锁定信息并回填保函数据
		if (LetterBizTypeEnum.EDIT_CARD.getValue().equals(bizType)) {
			this.setInfoEnable(false);
			// Edit applications lock the key fields and refill guarantee data through the parent
			// plugin.
			this.fillbackLetterOfGuaranteeData();
		} else if (LetterBizTypeEnum.REPEAL_CARD.getValue().equals(bizType)
				|| LetterBizTypeEnum.CLOSE_CARD.getValue().equals(bizType)) {
			// 撤证、关证带出手续费明细
			loadFeeDetail(letterCredit.getLong("id"));
		}
	}

	// 改证、撤证、关证锁定信息
	private void setInfoEnable(boolean enable) {
		// Toggles bank, credit type, org and beneficiary fields together.
		this.getView().setEnable(enable, "bank", "credittype", // 银行、授信类型
				"org", // 申请组织
				"benefitertype", "benefiter", "benefiterother");
	}
	
	public void loadFeeDetail(Long pkId) {
		// Clears feedetail first, so a credit with no matching fee bills leaves the grid empty.
		this.getModel().deleteEntryData("feedetail");
		// 联动生成的手续费，或已审核的手工、补录、批量引入的手续费
		QFilter feeIdFilter = new QFilter("entry.srcbillid", "=", pkId);
		// Matches link-generated fees in any status, or audited fees from hand, patch or
		// batch-input sources, all linked to the credit through entry.srcbillid.
		QFilter feeSourceFilter = new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue())
				.or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and(new QFilter("feesource", "in",
						Arrays.asList(FeeSourceEnum.HAND.getValue(), FeeSourceEnum.BIZPATCH.getValue(), FeeSourceEnum.BATCHINPUT.getValue()))));
		DynamicObjectCollection feeBills = QueryServiceHelper.query("cfm_feebill", FEEBILL_FIELDS,
				new QFilter[]{feeIdFilter, feeSourceFilter}, "modifytime asc");
		if (EmptyUtil.isEmpty(feeBills)) {
			return;
		}
		
		// The field order here must match the value order in each addRow below.
		TableValueSetter vs = new TableValueSetter();
		vs.addField("loanbillno")    // 开证单编号
			.addField("feeproducttype")     // 费用产品类型
			.addField("feescheme")          // 费用方案
			.addField("feetype")            // 费用类型
			.addField("feepaydate")         // 业务日期
			.addField("feecurrency")    	// 货币
			.addField("feeamt")    			// 应付金额
			.addField("feerate")            // 汇率
			.addField("feesettletype")     	// 结算方式
			.addField("feeacctbank")        // 收付款人银行
			.addField("feeoppunittype")     // 对方单位类型
			.addField("feeoppunit")         // 对方单位
			.addField("feeoppunittext")     // 对方单位文本
			.addField("feeoppacctbank")     // 收付款人信息
			.addField("feeoppbebank")       // 对方收款人银行
			.addField("feeissettle")     	// 是否可结算
			.addField("feesource")    		// 费用来源
			.addField("feeremark")    		// 备注
			.addField("feebillnum")         // 手续费单编号
			.addField("feebillid")          // 手续费单ID
			.addField("feebillentryid")     // 手续费单分录ID
			.addField("feenumber")          // 费用编号
			.addField("excrate");			// 执行汇率


		
		for(DynamicObject feeBill : feeBills) {
			vs.addRow(new Object[]{
					null,
					getFeeProductTypeNum(feeBill),
					feeBill.get("feescheme"),               // 费用方案
					feeBill.get("feetype"),                	// 费用类型
					feeBill.get("paydate"),                	// 业务日期
					feeBill.get("currency"),               	// 币别=币别
					feeBill.get("entry.feedetailamt"),		// 应计费金额=录入费用
					feeBill.get("amountrate"),              // 汇率=汇率
					feeBill.get("settlementtype"),          // 结算方式
					feeBill.get("feeacctbank"),             // 收付款人银行
					feeBill.get("oppunittype"),	         	// 对方类型
					feeBill.get("oppunit"),                 // 对方
					feeBill.get("oppunittext"),               // 对方文本
					feeBill.get("oppacctbank"),             // 收付款人
					feeBill.get("oppbebank"),               // 对方开户行
					feeBill.get("issettle"),                // 可结算
					feeBill.get("feesource"),               // 费用来源
					feeBill.get("entry.remark"),            // 备注
					feeBill.get("billno"),                  // 手续费单编号
					feeBill.get("id"),                      // 手续费单ID
					feeBill.get("entry.id"),                // 手续费单分录ID
					// 费用编号：来源状态为空且未审核时不显示
					EmptyUtil.isEmpty(feeBill.get("entry.srcstatus")) &&
							!BillStatusEnum.AUDIT.getValue().equals(feeBill.get("billstatus")) ? null : feeBill.get("billno"),
					feeBill.getBigDecimal("entry.excrate")		// 执行汇率
			});
		}
		
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// Rows are created in init mode, and the saved dirty flag is restored so loading fees does
		// not mark the form as changed.
		model.beginInit();
		boolean isDataChange = model.getDataChanged();
		model.batchCreateNewEntryRow("feedetail", vs);
		model.setDataChanged(isDataChange);
		model.endInit();
		this.getView().updateView("feedetail");
	}
	
	private String getFeeProductTypeNum(DynamicObject feeBill) {
		// Maps the product type id, read as a string, to the matching enum value; with no match,
		// including a null id, it returns an empty string.
		String productTypeId = String.valueOf(feeBill.get("entry.producttype"));
		for (ProductTypeEnum productType : ProductTypeEnum.values()) {
			if (productTypeId.equals(productType.getId())) {
				return productType.getValue();
			}
		}
		return "";
	}

	// 点击担保协议编号打开担保协议
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		switch (fieldName) {
			case "suretybill":{
				int rowIndex = evt.getRowIndex();
				// Header or invalid clicks arrive with a negative row and are ignored.
				if(rowIndex <= -1) {
					break;
				}
				DynamicObject entry = this.getModel().getEntryRowEntity("entry_surety", rowIndex);
				DynamicObject suretyBill = entry.getDynamicObject("suretybill");
				if (EmptyUtil.isEmpty(suretyBill)) {
					this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "BizApplyEdit_0", "tmc-lc-formplugin", new Object[0]));
					break;
				}
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId("fbd_suretybill");
				parameter.setPkId(suretyBill.getLong("id"));
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setStatus(OperationStatus.VIEW);
				// Opens the linked surety bill read-only in a new main tab.
				this.getView().showForm(parameter);
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
			case "addsuretyentry":
				// Cancels adding a surety row when one already exists, keeping the surety entry to
				// at most one row through this operation.
				if(EmptyUtil.isNoEmpty(this.getModel().getEntryEntity("entry_surety"))) {
					this.getView().showTipNotification(ResManager.loadKDString("只能添加一条记录。", "BizApplyEdit_1", "tmc-lc-formplugin", new Object[0]));
					args.setCancel(true);
				}
				break;
			default:
				break;
		}
	}
	
}

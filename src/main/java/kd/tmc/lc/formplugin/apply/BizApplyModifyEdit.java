/*
 * Configures the modify-info tab of the business apply form for its base class. It supplies the
 * tab, entry and field keys, and uses the selected letter of credit's info as the comparison
 * baseline. It also names the key field of each entry and adds a row for the fee detail entry.
 * Stored codes for benefitertype and guarantee are turned into display text.
 */
package kd.tmc.lc.formplugin.apply;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.billversion.AbstractShowModifyTabEdit;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.property.LetterCreditHistoryProp;
import kd.tmc.lc.common.property.LetterCreditProp;

public class BizApplyModifyEdit extends AbstractShowModifyTabEdit {

	/**
	 * Maps a benefiter type entity id to its localized label, built once per class load; a value
	 * not in the map yields null from getComboEditValue.
	 */
	private static final Map<String, String> BENEFITER_TYPE_NAMES = new HashMap<>(16);
	static {
        BENEFITER_TYPE_NAMES.put("bd_supplier", ResManager.loadKDString("供应商", "BizApplyModifyEdit_0", "tmc-lc-formplugin"));
        BENEFITER_TYPE_NAMES.put("bd_customer", ResManager.loadKDString("客户", "BizApplyModifyEdit_1", "tmc-lc-formplugin"));
        BENEFITER_TYPE_NAMES.put("bos_org", ResManager.loadKDString("公司", "BizApplyModifyEdit_2", "tmc-lc-formplugin"));
        BENEFITER_TYPE_NAMES.put("fbd_other", ResManager.loadKDString("其他", "BizApplyModifyEdit_3", "tmc-lc-formplugin"));
    }

	protected String getTabProp() {
		return LetterCreditProp.TABAP;
	}

	protected String getModifyTabProp() {
		return LetterCreditProp.TABPAGE_MODIFYINFO;
	}

	protected String getModifyEntryProp() {
		return LetterCreditProp.ENTRY_MODIFYINFO;
	}

	protected String getModifyEntryFieldProp() {
		return LetterCreditProp.MODIFY_FIELD;
	}

	protected String getModifyEntryBeforeProp() {
		return LetterCreditProp.MODIFY_BEFORE;
	}

	protected String getModifyEntryAfterProp() {
		return LetterCreditProp.MODIFY_AFTER;
	}

	protected Map<String, String> getEntryPropAndEntryKey() {
		// Keyed by entry property name: entrys uses the history source entry id field, and
		// entry_gcontract uses gcontract.
		Map<String, String> entryMap = new HashMap<>(16);
		entryMap.put("entrys", LetterCreditHistoryProp.SOURCEENTRYID);
		entryMap.put("entry_gcontract", "gcontract");
		return entryMap;
	}

	protected DynamicObject getCommPareInfo() {
		DynamicObject letterCredit = (DynamicObject)getModel().getValue("lettercredit");
		// Without a selected letter of credit, null is returned and there is no baseline to
		// compare against.
		if (EmptyUtil.isEmpty(letterCredit)) {
			return null;
		}
		return LetterCreditHelper.getLetterInfo((Long) letterCredit.getPkValue(), false);
	}

	protected void setLoadEntryLists(List<Map<String, Object>> entryLists) {
		// 处理手续费
		DynamicObjectCollection feeDetail = getModel().getEntryEntity("feedetail");
		// If the fee detail entry has at least one row, one extra row is added that names the
		// entry's display name with the "modified" text and has no before or after values. An
		// empty fee entry adds nothing.
		if (feeDetail.size() > 0) {
			Map<String, Object> entryModify = new HashMap<>(16);
			DataEntityPropertyCollection propertys = getModel().getDataEntityType().getProperties();
			IDataEntityProperty property = propertys.get("feedetail");
			LocaleString displayName = property.getDisplayName();
			entryModify.put(this.getModifyEntryFieldProp(), ResManager.loadKDString("%s(有修改)", "BizApplyModifyEdit_4", "tmc-lc-formplugin", displayName));
			entryLists.add(entryModify);
		}
	}

	protected Object getComboEditValue(String key, String value) {
		if ("benefitertype".equals(key)) {
			return BENEFITER_TYPE_NAMES.get(value);
		}
		if ("guarantee".equals(key)) {
			return getGuaWay(value);
		}
		// Keys other than benefitertype and guarantee get null.
		return null;
	}

	private String getGuaWay(String value) {
		if (EmptyUtil.isEmpty(value)) {
			return null;
		}
		// Splits the comma-separated way codes, drops empty parts and removes duplicates through
		// the set. For example, "a,,b,a" becomes {a,b}. Names follow the set's iteration order,
		// not the input order.
		Set<String> guaWays = Arrays.stream(value.split(","))
				.filter(o -> EmptyUtil.isNoEmpty(o))
				.collect(Collectors.toSet());
		StringBuilder guaWayName = new StringBuilder();
		guaWays.forEach(o -> guaWayName.append(GuaranteeWayEnum.getName(o)).append(","));
		// Removes the trailing comma. If every part was empty, such as in ",", the result is ""
		// rather than null.
		return guaWayName.length() > 0 ? guaWayName.substring(0, guaWayName.length() - 1) : "";
	}

}

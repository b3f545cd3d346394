/*
 * Loads single base data records for letter-of-credit forms. Each method runs one
 * TmcDataServiceHelper.loadSingle that reads only the fields it names, so callers can read only
 * those fields on the returned object. The class holds no state and cannot be instantiated.
 */
package kd.tmc.lc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 基础资料查询
 */
public final class BaseDataHelper {

    private BaseDataHelper() {
    }

    /**
     * 人员信息（电话等）
     */
    public static DynamicObject getUserInfo(Long userId) {
        // Only the phone field is selected, apart from what loadSingle adds itself.
        return TmcDataServiceHelper.loadSingle(userId, "bos_user", "phone");
    }

    /**
     * 组织的默认收款账户（银行账户中标记为默认收款的一个），没有时为null
     */
    public static DynamicObject getDefaultRecAccount(Long orgId) {
        // The company id and the default-receiving flag are combined with AND, so an account must
        // belong to the org and be marked default.
        QFilter filter = new QFilter("company", "=", orgId);
        filter.and("isdefaultrec", "=", true);
        return TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,number,name", filter.toArray());
    }

    /**
     * 受益人（客户、供应商）信息：所在国家、地址
     */
    public static DynamicObject getInfoByBenefiterType(String benefiterType, Long benefiterId) {
        // benefiterType is passed as the entity name, so it must be the id of the customer or
        // supplier entity that benefiterId belongs to.
        return TmcDataServiceHelper.loadSingle(benefiterId, benefiterType, "country,bizpartner_address");
    }

    /**
     * 行名信息：所在国家、地址
     */
    public static DynamicObject getBeBankInfo(Long beBankId) {
        return TmcDataServiceHelper.loadSingle(beBankId, "bd_bebank", "country,address");
    }
}

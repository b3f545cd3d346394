/*
 * Handles the form for protesting (refusing) an arrival online. It gives the base class the
 * protest operate key and parameter and the fields to load. On confirm, it looks up the bank
 * category of the arrival's bank. When that category equals OnlineServiceHelper.CCB_BANKTYPE and
 * the reject opinion is empty, the operation is cancelled with a tip. Every other operation key
 * passes through untouched.
 */
package kd.tmc.lc.formplugin.online;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

public class OnlineProtestEdit extends AbstractOnlineCommitBeEdit {

    @Override
    protected String getSelectProps() {
        return "id,costbearparty,feemode,docpcsmode,rejectinfo";
    }

    @Override
    protected String getOperateKey() {
        return "protest";
    }

    @Override
    protected String getOperateParam() {
        return ArrivalWayEnum.PROTEST.getValue();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "confirm":
                Object arrivalId = this.getModel().getValue("id");
                // The category is read through the arrival bank's bank_cate field under the alias
                // bankcateid. If the arrival is missing, confirm goes ahead without this check.
                DynamicObject arrival = QueryServiceHelper.queryOne("lc_arrival",
                        "arrivalbank.bank_cate as bankcateid", new QFilter[]{new QFilter("id", "=",
                                arrivalId)});
                if (EmptyUtil.isEmpty(arrival)) {
                    return;
                }
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue)this.getModel().getValue("rejectinfo");
                // The reject info is a multilingual value. Its text in the current locale is used,
                // and a null value counts as an empty string.
                String rejectInfo = Optional.ofNullable(ormLocaleValue).map(r -> r.getLocaleValue()).orElse("");
                // Only arrivals at banks of this category need the reject opinion. For any other
                // category the confirm goes ahead whatever the field holds.
                if (OnlineServiceHelper.CCB_BANKTYPE.equals(arrival.getLong("bankcateid"))
                        && EmptyUtil.isEmpty(rejectInfo)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("“拒付处理意见”不能为空。",
                            "OnlineProtestEdit_1", "tmc-lc-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }
}

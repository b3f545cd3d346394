/*
 * Fills the entry grid of a status-update form from bills chosen elsewhere. When new data is
 * created, the org is preset to the user's permitted current org, and the billtype custom
 * parameter is stored. If the filterdData parameter holds a JSON list of ids, those bills are read
 * and one entry row is loaded per bill. Letter-of-credit and arrival bills are mapped onto the
 * same seven entry columns through two different select lists.
 */
package kd.tmc.lc.formplugin.online;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OnlineUpdateStatEdit extends AbstractBillPlugIn {

    /**
     * These are the entry columns in fill order. Each name must also be an alias produced by both
     * select lists, because row values are read by these names.
     */
    private static final String ENTRY_PROP = "srcid,srcbillno,returnmsg,bebankstatus,completedate," +
            "opetype,creditno";
    private static final String LETTER_PROP = "id as srcid,billno as srcbillno,returnmsg,bebankstatus,auditdate as completedate," +
            "'online' as opetype,creditno";
    /**
     * For an arrival whose opetype is accept, the acceptance message and status replace the
     * payment ones, so an accept row shows acceptbebankstatus as its bebankstatus. Letters of
     * credit get the literal 'online' as opetype.
     */
    private static final String ARRIVAL_PROP = "id as srcid,billno as srcbillno,case when opetype='accept' then acceptreturnmsg else returnmsg end as returnmsg," +
            "case when opetype='accept' then acceptbebankstatus else bebankstatus end as bebankstatus,auditdate as completedate,opetype,lettercredit.number as creditno";

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject permOrg = TmcOrgDataHelper.getCurrentAuthPermOrg(this.getView().getFormShowParameter().getAppId(),
                this.getView().getEntityId(), "47150e89000000ac", RequestContext.get().getOrgId());
        // If no permitted org is found, the org field stays empty.
        if (EmptyUtil.isNoEmpty(permOrg)) {
            this.getModel().setValue("org", permOrg.getPkValue());
        }
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        String entity = (String) paraMap.get("billtype");
        //单据类型
        this.getModel().setValue("billtype", entity);
        Object filterdData = paraMap.get("filterdData");
        // Without filterdData the grid stays empty, though billtype has already been set.
        if (EmptyUtil.isEmpty(filterdData)) {
            return;
        }
        List billPkIds = SerializationUtils.fromJsonString((String) filterdData, List.class);
        // 根据id批量插入list数据
        this.batchInsertListData(billPkIds, entity);
    }

    protected void batchInsertListData(List billPkIds, String entity) {
        // Any entity other than lc_lettercredit is read with the arrival select list.
        String selectProps = "lc_lettercredit".equals(entity) ? LETTER_PROP : ARRIVAL_PROP;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                selectProps, new QFilter[]{new QFilter("id",
                        "in", billPkIds)}, "", -1)) {
            String[] queryAttributes = ENTRY_PROP.split(",");
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Existing entry rows are cleared first, so a reload replaces the rows instead of
            // appending to them.
            model.deleteEntryData("entryentity");
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            // A column is declared for each entry field in ENTRY_PROP order, and every row's
            // values below follow that same order.
            for (int i = 0; i < queryAttributes.length; ++i) {
                vs.addField(queryAttributes[i], new Object[0]);
            }
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Object[] values = new Object[queryAttributes.length];
                for (int i = 0; i < queryAttributes.length; ++i) {
                    values[i] = row.get(queryAttributes[i]);
                }
                vs.addRow(values);
            }
            // All collected rows are created in one batch between beginInit and endInit, and then
            // only the entry grid is refreshed.
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

}

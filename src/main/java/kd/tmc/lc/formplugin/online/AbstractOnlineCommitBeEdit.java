/*
 * Loads an "lc_arrival" record into this form and writes the edited values back before dispatching
 * a follow-up operation on it. When the form is created, the record named by the caller's "id"
 * parameter is read, and the fields a subclass lists are copied into the model. The caller's
 * operate number is cached in the page. After a successful "confirm", the same fields are copied
 * from the model onto the stored record and saved. Then the subclass's operation runs on that
 * record with the cached number and the subclass's parameter. afterCreateNewData must run first,
 * or the operate number sent later is null.
 */
package kd.tmc.lc.formplugin.online;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * 线上交易确认：回写到单信息后执行确认交易/登记台账操作
 */
public abstract  class AbstractOnlineCommitBeEdit extends AbstractFormPlugin {

	@Override
    public void afterCreateNewData(EventObject e) {
        // 获取父页面的数据
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The custom params come from whoever opened this form; without an "id" nothing is loaded
        // and the form keeps its blank new data.
        Object arrivalId = customParams.get("id");
        if (EmptyUtil.isEmpty(arrivalId)) {
			return;
		}
        
        // getSelectProps is a comma-separated list used both as query columns on lc_arrival and as
        // model field keys here, so every name must exist in both.
        DynamicObject arrival = QueryServiceHelper.queryOne("lc_arrival", getSelectProps(),
        		new QFilter[] { new QFilter("id", "=", arrivalId) });
        if(EmptyUtil.isEmpty(arrival)) {
        	return;
        }
        
        // 从到单数据赋值给目标字段
        String selectProps = getSelectProps();
        // The list is split on "," only, so "id,trancode" sets the model fields "id" and
        // "trancode" from the arrival row of the same names.
        String[] propArr = selectProps.split(",");
        for(String prop:propArr) {
        	this.getModel().setValue(prop, arrival.get(prop));
        }
        
        // Kept in the page cache so afterDoOperation can forward it; the cast assumes the caller
        // passed a String or nothing.
        this.getPageCache().put("OPERATE_NUMBER", (String) customParams.get("OPERATE_NUMBER"));
    }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		OperationResult operationResult = args.getOperationResult();
		if(EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
			return;
		}
		
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "confirm"://确认交易/登记台账
            	// 更新源单线上信息
                Object dataId =this.getModel().getValue("id");
                // Saved before the operation is dispatched, so anything the operation reads from
                // lc_arrival already holds the values entered here.
                updateOriginalBill(dataId);
                
                OperateOption option = OperateOption.create();
		    	// 设置标记，让后台去执行自己的逻辑
		    	option.setVariableValue("OPETYPE", this.getOperateParam());
		    	option.setVariableValue("EXECUTE_COMMITBE_SERVICE", "true");
		    	option.setVariableValue("OPERATE_NUMBER", this.getPageCache().get("OPERATE_NUMBER"));
                // The subclass's operation key runs on the single record, not "confirm" again; the
                // option variables carry the subclass parameter, the service flag and the cached
                // number.
                TmcOperateServiceHelper.execOperate(this.getOperateKey(), "lc_arrival", new Object[]{dataId}, option);
                break;
        }

	}
	
	@Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String field = e.getKey();
        switch(field) {
            case "trancode":
            	// trancode is checked as numeric before its value is posted back.
            	OnlineServiceHelper.validateIsNumeric(e, this.getView());
            	break;
        }
	}
	
	/**
     * 更新源单线上信息
     * @param dataId
     */
    private void  updateOriginalBill(Object dataId) {
    	// If the record no longer exists the method returns and nothing is saved.
    	DynamicObject arrivalBill  = TmcDataServiceHelper.loadSingle("lc_arrival", getSelectProps(),
    			new QFilter[] { new QFilter("id", "=", dataId) });
    	if(EmptyUtil.isEmpty(arrivalBill)) {
        	return;
        }
    	
    	// 从页面数据赋值给源单字段
        String[] propArr = getSelectProps().split(",");
        for(String prop:propArr) {
        	// "id" is skipped so the loaded record's primary key is never overwritten with the
        	// model value.
        	if(!"id".equals(prop)) {
        		arrivalBill.set(prop, this.getModel().getValue(prop));
            }
        }
        
        SaveServiceHelper.save(new DynamicObject[] { arrivalBill});
    }
	
	
	/**
	 * 需要更新源单和追踪单字段
	 * @return
	 */
	protected abstract String getSelectProps();
    
    /**
     * 操作标识
     * @return
     */
    protected abstract String getOperateKey();
    
    
    /**
     * 操作参数
     * @return
     */
    protected abstract String getOperateParam();
	
}

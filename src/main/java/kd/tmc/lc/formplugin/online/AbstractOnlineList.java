/*
 * Backs a list page that fills its own "entryentity" grid by querying the entity a subclass names.
 * The filter state lives in the page cache under "qfilters" as a JSON list of serialized QFilters.
 * It is built from the filter defaults on the first init and from the values of each search click.
 * fillPageData joins fixed status, channel and permitted-org filters with the result of
 * getQFilterFromPagCache, queries the rows and writes them into the grid. The "syncstatus",
 * "modifystatus" and "modifyrecord" operations are checked in beforeDoOperation, which passes the
 * selected ids on through operation option variables. afterDoOperation then reloads rows, opens
 * the modify form or opens the list of modify records. Closing the modify form fires "refresh",
 * which reloads the grid.
 */
package kd.tmc.lc.formplugin.online;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * @desc 抽象线上列表插件
 */
public abstract class AbstractOnlineList extends AbstractTmcDyncListPlugin implements HyperLinkClickListener {
	
	/**
	 * Reassigned on every filterContainerInit; initFilterItem and removeSpareFilter read it, so
	 * they need filterContainerInit to have run first on this instance.
	 */
	protected FilterContainerInitArgs initArgs;//过滤器初始化参数
	
	/**
	 * Key used both as the operation option variable and as the modify form's custom parameter for
	 * the JSON set of ids picked by validateBeforeModifyStatus.
	 */
	private static final String FILTERED_DATA = "filterdData";
    private static final String BILL_TYPE = "billtype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entrysGrid = this.getControl("entryentity");
        // Routes grid hyperlink clicks to hyperLinkClick below.
        entrysGrid.addHyperClickListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
    	initArgs = new FilterContainerInitArgs(event);
    	
    	// The "isFirstInit" page-cache flag limits default filters and the initial load to the
    	// first init of the page, while initArgs is still refreshed each time.
    	if(EmptyUtil.isEmpty(this.getPageCache().get("isFirstInit"))) {
    		this.getPageCache().put("isFirstInit", "true");
    		// 初始化第一次查询条件
        	initFilterItem();
        	
        	// 填充数据，只在第一次初始化时填充
        	fillPageData();
    	}
    }
    
    @Override
    public void filterSearchClickEvent(SearchClickEvent event) {
    	super.filterSearchClickEvent(event);
    	// Called for its side effects on the filter columns; the "qfilters" it caches from
    	// defaults is discarded on the next line.
    	initFilterItem();
    	
    	// Only the values of this search stay cached; a search that yields no filters leaves no
    	// "qfilters" entry, so later loads use only the fixed filters.
    	this.getPageCache().remove("qfilters");
    	Map<String, List<Map<String, List<Object>>>> filterMap = event.getFilterValues();

    	List<String> filterJsonList = OnlineServiceHelper.getDynamicListFilters(filterMap, getCommonFilterMainPart());
    	if(EmptyUtil.isNoEmpty(filterJsonList)) {
    		this.getPageCache().put("qfilters", SerializationUtils.toJsonString(filterJsonList));
    	}
    	
    	// 填充数据
    	fillPageData();
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the billno link opens a form: the row's record in the subclass entity, view-only,
        // in a new main tab.
        if (StringUtils.equals(fieldName, "billno")) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", evt.getRowIndex());
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId(this.getEntityName());
            // Requires an "id" column in the grid, so getQueryAttributes must include "id".
            parameter.setPkId(entryRowEntity.getLong("id"));
            parameter.setCaption(this.getEntityCaption());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
        	// 同步状态 前置校验
            case "syncstatus":
            	// syncstatus needs exactly one selected row; its id is passed on as a JSON array
            	// in the option variable "selectRowId".
            	setSelectRow(args, operate);
                break;
                
            // 修改状态 前置校验
            case "modifystatus":
            	validateBeforeModifyStatus(args);
            	break;
            	
            // 查看修改记录 前置校验
            case "modifyrecord":
            	validateBeforeViewRecord(args);
            	break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        
        OperationResult operationResult = eventArgs.getOperationResult();
		// Nothing follows a failed or missing operation result.
		if (EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
			return;
		}
		
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey) {
        	// 同步状态 刷新选中数据
            case "syncstatus":
                // Reloads the grid and keeps the user's selection by id.
                this.refreshData();
                break;
                
            // 修改状态 打开修改页面
            case "modifystatus":
                // Opens the modify form with the ids validateBeforeModifyStatus put into the
                // option.
                showModifyPage(eventArgs);
                break;
                
            // 查看修改记录    
            case "modifyrecord":
                showModifyRecord();
                break;

            // 刷新
            case "refresh":
            	// The whole grid is reloaded with the current filters; closing the modify form
            	// reaches this branch through invokeOperation("refresh").
            	fillPageData();
            	break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        
        switch (actionId) {
        	// 同步状态 点击回调
            case "synctrans":
            	// Reloads the grid after the view opened with action id "synctrans" closes.
            	fillPageData();
                break;
                
            // 修改状态 点击回调 
            case "modifystatus":
                // Reloads through the "refresh" operation, whose afterDoOperation branch calls
                // fillPageData.
                this.getView().invokeOperation("refresh");
                break;
        }
    }
    
    /**
     * 填充数据
     */
    protected void fillPageData() {
    	List<QFilter> qFilters = new ArrayList<>();
    	
    	// 交易状态过滤
    	qFilters.add(new QFilter("bebankstatus", "in", new String[] { BeBillStatusEnum.OS.getValue(),
    			BeBillStatusEnum.BP.getValue(), BeBillStatusEnum.TS.getValue(), BeBillStatusEnum.TF.getValue(),BeBillStatusEnum.NC.getValue() }));

        // 线上渠道登记
    	qFilters.add(new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue()));

    	// 过滤器
        if (!CollectionUtils.isEmpty(getQFilterFromPagCache())) {
	        qFilters.addAll(getQFilterFromPagCache());
	    }
        
        // 权限
        List<Long> permOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), this.getView()
				.getFormShowParameter().getAppId(), "lc_lettercredit", "47150e89000000ac");
        // Rows are limited to the orgs the current user may access for this app on
        // "lc_lettercredit".
        qFilters.add(new QFilter("org", "in", permOrgList));
        
        // Columns are getQueryAttributes joined by commas, newest bill number first;
        // try-with-resources closes the DataSet after the rows are copied.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryLcOnlineData", this.getEntityName(),
                String.join(",",this.getQueryAttributes()), qFilters.toArray(new QFilter[]{}), "billno desc")) {
            batchInsertListData(dataSet);
        }
    }
    
    /**
     * 刷新选中行数据
     */
    protected void refreshData() {
    	 EntryGrid entryGrid = this.getControl("entryentity");
         // Ids are captured before the reload, because the new rows may come back in different
         // positions; selection is restored by id, not by index.
         int[] rows = entryGrid.getSelectRows();
         if (rows == null || rows.length == 0) {
			return;
		}
         
         // 重新加载选中行数据
         List<Long> selectedIdList = new ArrayList<>(rows.length);
         for (int index : rows) {
         	// The cast requires the grid's "id" value to be a Long.
         	selectedIdList.add((Long) this.getModel().getValue("id", index));
         }
         
         fillPageData();
         
         // 重新选中数据
         reSelectData(selectedIdList);
    }
    
    /**
     * 重新选中数据
     * @param selectDataIds
     */
    private void reSelectData(List<Long> selectDataIds) {
    	if(EmptyUtil.isEmpty(selectDataIds)) {
    		return;
    	}
    	
    	 // 1、获取表格
         EntryGrid entryGrid = this.getControl("entryentity");
         
         // 2、重新选中数据
         DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
         List<Integer> selectIndexs = new ArrayList<>();
         // Maps the kept ids to their new row indices; for selected ids {7, 9} and new rows with
         // ids [9, 5, 7] the result is [0, 2]. Ids the query no longer returns are dropped.
         for(int i = 0;i<entryEntity.size();i++) {
        	 if(selectDataIds.contains(entryEntity.get(i).getLong("id"))) {
        		 selectIndexs.add(i);
        	 }
         }
         
         // 3、选中data
         int[] selectIndexArr = selectIndexs.stream().mapToInt(Integer::intValue).toArray();
         entryGrid.selectRows(selectIndexArr, 0);
    }

    /**
	 * 初始化查询条件
	 */
    protected void initFilterItem() {
		//移除无用的过滤条件
		removeSpareFilter();
		
		IPageCache pageCache = getPageCache();
		List<String> filterJsonList = new ArrayList<>();
		
		// 清空方案过滤条件，只处理常用过滤条件
		initArgs.getFilterContainerInitEvent().getSchemeFilterColumns().clear();
		List<FilterColumn> commonFilterColumns = initArgs.getFilterContainerInitEvent().getCommonFilterColumns();
		
		for(FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			List<Object> defaultValues = commonFilterColumn.getDefaultValues();
			if (EmptyUtil.isEmpty(defaultValues)) {
				continue;
			}
			
			//处理默认过滤条件，比如组织、状态、业务日期等，然后缓存到pageCache中
			if(StringUtils.equals(this.getBillMainBizeOrg() + ".name", fieldName)) {
				Object[] orgList = defaultValues.stream().filter(v -> StringUtils.isNotEmpty(v.toString())).map(v -> Long.valueOf(v.toString())).toArray();
				filterJsonList.add(new QFilter(this.getBillMainBizeOrg()+".id", "in", orgList).toSerializedString());
			} else if(StringUtils.equals(fieldName, "bebankstatus")) {
				// Status defaults are used as they are.
				filterJsonList.add(new QFilter("bebankstatus", "in", defaultValues).toSerializedString());
			} else if(StringUtils.equals(fieldName, "bizdate")) {
				QFilter bizDateFilter = OnlineServiceHelper.getDateQfilter(fieldName, defaultValues);
        		// A date default that the helper turns into no filter adds nothing.
        		if(EmptyUtil.isNoEmpty(bizDateFilter)) {
        			filterJsonList.add(bizDateFilter.toSerializedString());
        		}
			}
		}
		
		// Always overwrites the cache, even with an empty list "[]".
		pageCache.put("qfilters", SerializationUtils.toJsonString(filterJsonList));
	}
    
    private void setSelectRow(BeforeDoOperationEventArgs args, AbstractOperate operate) {
        List<Long> selectedIdList = getSelectedIdList();
        if (EmptyUtil.isEmpty(selectedIdList)) {
        	args.setCancel(true);
			return;
		}
        
        // No selection cancels silently; more than one selection cancels with a tip.
        if(selectedIdList.size()>1){
        	args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理。", "AbstractOnlineList_3", "tmc-lc-formplugin", new Object[0]));
            return;
        }
        
        operate.getOption().setVariableValue("selectRowId", SerializationUtils.toJsonString(selectedIdList.toArray(new Long[]{})));
    }

    private void showModifyPage(AfterDoOperationEventArgs args) {
        // The option variables are those set in beforeDoOperation, so the ids come from
        // validateBeforeModifyStatus.
        Map<String, String> opMap = ((FormOperate) args.getSource()).getOption().getVariables();
        String filterdData = opMap.get(FILTERED_DATA);
        if (EmptyUtil.isEmpty(filterdData)) {
			return;
		}
        
        // The modify form opens as a new bill carrying the ids and this list's entity name; its
        // close callback "modifystatus" triggers the refresh in closedCallBack.
        FormShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(this.getModifyFormId());
        showParameter.getOpenStyle().setShowType(getShowType());
        showParameter.getCustomParams().put(FILTERED_DATA, filterdData);
        showParameter.getCustomParams().put(BILL_TYPE, this.getEntityName());
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this,"modifystatus"));
        getView().showForm(showParameter);
    }

    private void showModifyRecord() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(this.getModifyFormId());
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(getShowType());
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Uses only the first selected id, which validateBeforeViewRecord has already limited to
        // one; records are matched on their entry field "srcid".
        qFilters.add(new QFilter("entryentity.srcid", "=", getSelectedIdList().get(0)));
        getView().showForm(showParameter);
    }
    
    private void validateBeforeModifyStatus(BeforeDoOperationEventArgs args) {
    	List<Long> selectedIdList = getSelectedIdList();
    	if (EmptyUtil.isEmpty(selectedIdList)) {
    		args.setCancel(true);
    		return;
    	}
    	
    	//校验操作状态
    	String entityName = getEntityName();
    	// lc_arrival also needs its acceptance status and operation type to decide which status to
    	// check.
    	String selectProp = "lc_arrival".equals(entityName) ? "id,bebankstatus,acceptbebankstatus,opetype" : "id,bebankstatus";
    	DynamicObjectCollection billCols = QueryServiceHelper.query(entityName, selectProp,
    			new QFilter[]{new QFilter("id", "in", selectedIdList)});
    	// Cancels when none of the selected ids still exist.
    	if (EmptyUtil.isEmpty(billCols)) {
    		args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查！", "AbstractOnlineList_0", "tmc-lc-formplugin", new Object[0]));
            return;
		}
    	
    	Set<Long> needIdSet = new HashSet<>(billCols.size());
    	for (DynamicObject bizBill : billCols) {
    		// For an lc_arrival with the ACCEPT operation type the acceptance status decides;
    		// every other row uses bebankstatus. Only rows in status NC are kept, so with three
    		// rows selected and one in NC, only that id goes on.
    		if ("lc_arrival".equals(entityName) && ArrivalWayEnum.ACCEPT.getValue().equals(bizBill.getString("opetype"))) {
    			if (StringUtils.equals(BeBillStatusEnum.NC.getValue(), bizBill.getString("acceptbebankstatus"))) {
    				needIdSet.add(bizBill.getLong("id"));
				}
			} else {
				if (StringUtils.equals(BeBillStatusEnum.NC.getValue(), bizBill.getString("bebankstatus"))) {
					needIdSet.add(bizBill.getLong("id"));
				}
			}
		}
    	
    	// Cancels with a tip when no selected row is in status NC.
    	if (EmptyUtil.isEmpty(needIdSet)) {
    		args.setCancel(true);
    		this.getView().showTipNotification(ResManager.loadKDString("请选择操作状态为交易未确认的单据。", "AbstractOnlineList_1", "tmc-lc-formplugin", new Object[0]));
    		return;
		}
    	FormOperate formOperate = (FormOperate) args.getSource();
    	// The id set travels as JSON in the option and is read back in showModifyPage once the
    	// operation succeeds.
    	formOperate.getOption().setVariableValue(FILTERED_DATA, SerializationUtils.toJsonString(needIdSet));
    }
    
    private void validateBeforeViewRecord(BeforeDoOperationEventArgs args) {
    	List<Long> selectedIdList = getSelectedIdList();
    	if (EmptyUtil.isEmpty(selectedIdList)) {
    		args.setCancel(true);
    		return;
    	}
    	
    	// More than one row cancels with a tip; exactly one lets the operation proceed.
    	if (selectedIdList.size() > 1) {
    		this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据操作。", "AbstractOnlineList_2", "tmc-lc-formplugin", new Object[0]));
    		args.setCancel(true);
		}
    }

	/**
     * 根据 DataSet 渲染列表
     * @param dataSet
     */
    protected void batchInsertListData(DataSet dataSet) {
        String[] queryAttributes = this.getQueryAttributes();
        List<Map<String, Object>> dataList = new ArrayList<>(queryAttributes.length);
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> rowMap = new HashMap<>(queryAttributes.length);
            Row row = iterator.next();
            for(int i=0;i<queryAttributes.length;i++) {
            	// Each row becomes a map keyed by query attribute name, so those names must match
            	// the grid's field keys.
            	rowMap.put(queryAttributes[i], row.get(queryAttributes[i]));
            }
            dataList.add(rowMap);
        }
        TmcViewInputHelper.batchFillEntity("entryentity", (AbstractFormDataModel) this.getModel(), dataList, true);
        // Pushes the refilled "entryentity" to the client.
        getView().updateView("entryentity");
    }
	
    /**
	 * 多余的过滤条件
	 */
    protected void removeSpareFilter() {
    	List<FilterColumn> commonFilterColumns = initArgs.getFilterContainerInitEvent().getCommonFilterColumns();
    	List<String> commonFilterNames = getCommonFilterColumns();
    	// Keeps only the common filter columns the subclass names; with ["org.name", "bizdate"]
    	// every other column is removed from the filter panel.
    	commonFilterColumns.removeIf(v -> !commonFilterNames.contains(v.getFieldName()));
	}
	
	/**
	 * 获取实体名称
	 * 
	 * @return
	 */
	protected abstract String getEntityCaption();
	
	/**
	 * 获取查询字段
	 * 
	 * @return
	 */
	protected abstract String[] getQueryAttributes();
	
	
	/**
	 * 获取修改单据
	 * @return
	 */
	protected abstract String getModifyFormId();

	
	/**
	 * 获取打开样式
	 * 
	 * @return
	 */
	protected abstract ShowType getShowType() ;
	
	/**
	 * 获取要渲染的查询条件id
	 * 
	 * @return
	 */
	protected abstract List<String> getCommonFilterColumns();
	
	/**
	 * 获取处理真正的qfilter字段（这个是正常的bos能够处理响应）
	 * @return
	 */
	protected abstract  List<String> getCommonFilterMainPart(); 
	
	/**
	 * 获取业务组织字段名称
	 * 
	 * @return
	 */
	protected String getBillMainBizeOrg(){
		// Defaults to "org"; initFilterItem then matches the "org.name" column and filters on
		// "org.id". Subclasses may override it.
		return "org";
	}
}

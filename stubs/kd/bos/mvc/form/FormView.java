// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.DataStore;

/**
 * The stand-in's view of a form. Opening one builds it from the form's metadata, creates its plugins and
 * fires the host's events in order; the public methods below that are not IFormView's are a user's actions
 * (click, set a value, answer a confirm) and what a caller reads back (messages, child views, states).
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static final Map<String, String> CONTROL_CLASSES = new HashMap<>();
    private static int pageCounter;

    static {
        String field = "kd.bos.form.field.";
        CONTROL_CLASSES.put("text", field + "TextEdit");
        CONTROL_CLASSES.put("multilang", field + "TextEdit");
        CONTROL_CLASSES.put("amount", field + "AmountEdit");
        CONTROL_CLASSES.put("decimal", field + "AmountEdit");
        CONTROL_CLASSES.put("date", field + "DateEdit");
        CONTROL_CLASSES.put("combo", field + "ComboEdit");
        CONTROL_CLASSES.put("basedata", field + "BasedataEdit");
        CONTROL_CLASSES.put("itemclass", field + "BasedataEdit");
        CONTROL_CLASSES.put("mulbasedata", field + "MulBasedataEdit");
        CONTROL_CLASSES.put("org", field + "OrgEdit");
        CONTROL_CLASSES.put("mainorg", field + "MainOrgEdit");
        CONTROL_CLASSES.put("daterange", field + "DateRangeEdit");
        CONTROL_CLASSES.put("integer", field + "FieldEdit");
        CONTROL_CLASSES.put("long", field + "FieldEdit");
        CONTROL_CLASSES.put("boolean", field + "FieldEdit");
        CONTROL_CLASSES.put("entry", "kd.bos.form.control.EntryGrid");
        CONTROL_CLASSES.put("tab", "kd.bos.form.container.Tab");
        CONTROL_CLASSES.put("label", "kd.bos.form.control.Label");
        CONTROL_CLASSES.put("chart", "kd.bos.form.chart.Chart");
        CONTROL_CLASSES.put("billlist", "kd.bos.list.BillList");
        CONTROL_CLASSES.put("filtercontainer", "kd.bos.form.control.FilterContainer");
    }

    private FormMetadata meta;
    private FormShowParameter parameter;
    private FormView parent;
    private String pageId;
    private AbstractFormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Set<String> mustInput = new HashSet<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    /** Opens a form as the host does: builds its view from the metadata and fires the open events. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        FormMetadata meta = FormMetadata.get(formIdOf(parameter));
        if (meta == null) {
            throw new IllegalArgumentException("form not registered: " + formIdOf(parameter));
        }
        FormView view = create(meta.getKind());
        view.meta = meta;
        view.parameter = parameter;
        view.parent = parent;
        view.pageId = "page" + (++pageCounter);
        if (parent != null) {
            parameter.setParentPageId(parent.pageId);
        }
        PAGES.put(view.pageId, view);
        view.model = new AbstractFormDataModel(meta.getType(), view::firePropertyChanged);
        for (String className : meta.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + className, e);
            }
        }
        view.fire(p -> p.registerListener(new EventObject(view)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            view.closed = true;
            return view;
        }
        view.loadData();
        return view;
    }

    private static String formIdOf(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            return ((ListShowParameter) parameter).getBillFormId() + "_list";
        }
        return parameter.getFormId();
    }

    private static FormView create(String kind) {
        switch (kind) {
            case "bill":
                return new kd.bos.mvc.bill.BillView();
            case "list":
                return new kd.bos.mvc.list.ListView();
            default:
                return new FormView();
        }
    }

    /** Creates or loads the view's data and binds it: afterCreateNewData or afterLoadData, then the bind events. */
    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        Object copyFrom = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getCopyFromPkId() : null;
        if (pk != null && !"0".equals(pk.toString())) {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else if (copyFrom != null) {
            model.copyData(copyFrom);
            fire(p -> {
                if (p instanceof kd.bos.bill.AbstractBillPlugIn) {
                    ((kd.bos.bill.AbstractBillPlugIn) p).afterCopyData(new EventObject(this));
                }
            });
        } else {
            createNewData();
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        for (String key : meta.getControlKeys()) {
            if ("filtercontainer".equals(meta.controlType(key))) {
                ((kd.bos.form.control.FilterContainer) getControl(key)).init();
            }
        }
    }

    /** A new record with its defaults, then afterCreateNewData. */
    private void createNewData() {
        model.createNewData();
        applyDefaults(model, meta);
        // as the host: values set while the new data is created fire no change events
        model.beginInit();
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        model.endInit();
    }

    /** A new record's default values from the metadata, set without change events. */
    protected static void applyDefaults(AbstractFormDataModel model, FormMetadata meta) {
        model.beginInit();
        for (Map.Entry<String, String> d : meta.getDefaults().entrySet()) {
            model.setValue(d.getKey(), defaultValue(d.getValue()));
        }
        model.endInit();
    }

    /** A default value of the metadata (a record's or a filter's): @user, @org and @today are the current ones. */
    public static Object defaultValue(String value) {
        return "@user".equals(value) ? (Object) RequestContext.get().getCurrUserId()
                : "@org".equals(value) ? (Object) RequestContext.get().getOrgId()
                : "@today".equals(value) ? DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH) : value;
    }

    /** The filter panel's columns from the metadata: the common ones with their defaults, then the fast ones. */
    public FilterContainerInitEvent filterColumns(Object source) {
        FilterContainerInitEvent event = new FilterContainerInitEvent(source);
        for (String spec : meta.getFilters()) {
            String[] parts = spec.split(":", 2);
            FilterColumn column = new CommonFilterColumn(parts[0]);
            column.setDefaultValue(parts.length > 1 ? String.valueOf(defaultValue(parts[1])) : null);
            event.getCommonFilterColumns().add(column);
        }
        for (String field : meta.getFastFilters()) {
            event.getFastFilterColumns().add(new FilterColumn(field));
        }
        return event;
    }

    /** Fires an event to every plugin of the view, in their order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public String getFormId() {
        return meta.getFormId();
    }

    public FormMetadata getMetadata() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.getType().getName();
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return cache;
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String type = meta.controlType(key);
        if (type == null) {
            return null;
        }
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(type);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private static Control newControl(String type) {
        String className = CONTROL_CLASSES.get(type);
        boolean isField = className != null && className.startsWith("kd.bos.form.field.");
        try {
            return (Control) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | NullPointerException e) {
            return isField ? new kd.bos.form.field.FieldEdit() : new Control();
        }
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    @Override
    public void setEnable(Boolean isEnable, String... keys) {
        for (String key : keys) {
            enable.put(key, isEnable);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, Boolean.TRUE);
    }

    public void setMustInputState(String key, boolean isMustInput) {
        if (isMustInput) {
            mustInput.add(key);
        } else {
            mustInput.remove(key);
        }
    }

    public boolean isMustInput(String key) {
        return mustInput.contains(key);
    }

    /**
     * Empty in this stub, unlike the platform, which sends the view's changed values and states to
     * the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub, unlike the platform, which refreshes this control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /** Changes how a control shows (e.g. its fore color "fc"); kept per control, where a caller reads it. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<>());
    }

    /**
     * Notifications are only recorded here for a caller to read; the platform shows them to the
     * user.
     */
    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    /**
     * The delay is ignored in this stub, unlike the platform, which keeps the tip shown for that
     * delay.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    /**
     * The options and confirm type are ignored in this stub, unlike the platform, which builds the
     * confirm box from them.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        messages.add(message);
        pendingConfirm = listener;
    }

    /** The texts the view showed (notifications, messages and confirms), in order. */
    public List<String> getMessages() {
        return messages;
    }

    /** A user's answer to the confirm the view shows: fires confirmCallBack to the plugin that asked. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin())
                    .confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /** Opens a registered form as a child of this view; a form of another module is only recorded. */
    @Override
    public void showForm(FormShowParameter child) {
        shownForms.add(child);
        if (FormMetadata.get(formIdOf(child)) != null) {
            children.add(open(child, this));
        }
    }

    /** The parameters of every form this view showed, registered or not. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<FormView> getChildren() {
        return children;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String id) {
        return PAGES.get(id);
    }

    /** Sends the other view's pending changes to the client: the stand-in renders nothing, so none are pending. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the view; its parent's plugin named by the CloseCallBack gets closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        PAGES.remove(pageId);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.fire(p -> {
                if (callBack.getClassName() == null || callBack.getClassName().equals(p.getClass().getName())) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** What the form returned to its parent before it closed, or null. */
    public Object getReturnData() {
        return returnData;
    }

    /**
     * A user's choice in a form this view showed that is not registered here (a picker of another module):
     * it closes with the data, and the plugin named by its CloseCallBack gets closedCallBack as from a child view.
     */
    public void closeShownForm(FormShowParameter shown, Object data) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
            fire(p -> {
                if (callBack.getClassName() == null || callBack.getClassName().equals(p.getClass().getName())) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    /** A user's typing into a field: beforeFieldPostBack, then the value set unless a plugin cancelled it. */
    public void postBack(String key, Object value) {
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(getControl(key), key, value);
        fire(p -> p.beforeFieldPostBack(event));
        if (!event.isCancel()) {
            model.setValue(key, value);
        }
    }

    /** A user's new row in an entry: the row is added, then afterAddRow fires; returns its index. */
    public int addRow(String entry) {
        int row = model.createNewEntryRow(entry);
        AfterAddRowEventArgs event = new AfterAddRowEventArgs((EntryProp) model.getDataEntityType().getProperty(entry),
                new RowDataEntity[] {new RowDataEntity(row, model.getEntryRowEntity(entry, row))});
        fire(p -> p.afterAddRow(event));
        return row;
    }

    /** A user's delete of entry rows: beforeDeleteRow, then unless a plugin cancelled the rows are removed and afterDeleteRow fires. */
    public void deleteRows(String entry, int... rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs((EntryProp) model.getDataEntityType().getProperty(entry), rows);
        fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            model.getEntryEntity(entry).remove(sorted[i]);
        }
        AfterDeleteRowEventArgs event = new AfterDeleteRowEventArgs((EntryProp) model.getDataEntityType().getProperty(entry), rows);
        fire(p -> p.afterDeleteRow(event));
    }

    /** A user's import of values into the record: they are set without change events, then afterImportData fires. */
    public void importData(Map<String, Object> values) {
        model.beginInit();
        values.forEach(model::setValue);
        model.endInit();
        ImportDataEventArgs event = new ImportDataEventArgs(this);
        fire(p -> p.afterImportData(event));
    }

    /** A user's click on a control. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + meta.getFormId());
        }
        control.click();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation, the plain operation unless a plugin cancelled it, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = doOperation(operateKey, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The plain operations on this view's record; any other key succeeds and changes no data. */
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        if ("refresh".equals(operateKey)) {
            loadDataOf(data.getPkValue());
        } else if (DataStore.operate(operateKey, data) && !"delete".equals(operateKey)) {
            model.setDataChanged(false);
        }
        if (data.getPkValue() != null) {
            result.getSuccessPkIds().add(data.getPkValue());
        }
        return result;
    }

    /** Refresh: the stored record loaded again, or for one not stored yet its new data made again; then the bind events. */
    private void loadDataOf(Object pk) {
        if (pk != null && DataStore.find(getEntityId(), pk) != null) {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            createNewData();
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }
}

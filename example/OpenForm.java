import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * The start: does the host's part and no more. Puts a few base records (an org, a currency, a bank, the user) into the
 * store, opens the form it is given through the stand-in host, and prints the form's fields and the messages
 * its view showed, the operations its own plugins ran ("the form ran") and what a closed form returned.
 *
 * Usage: OpenForm FORMID, or OpenForm SCENARIO.json, a file that names more records to put into the store
 * ("records": entity, ref, values; a list of objects in values gives entry rows), the form to open ("form", and "pk" for a stored bill with its "status", "params" for its
 * custom params) and a user's actions on it ("actions": set (with "row" in an entry), addrow, hyperlink (a grid,
 * its "field" and "row"), selectrows (a grid and its "rows"), pick (the record a user picks in the picker last shown), pickjson (what
 * the picker last shown returns, as JSON text), deleterows (an entry and its "rows"), mainorg (a main org
 * field and its "value"), show (a record as stored, or every stored record of an entity), search (a filter panel's "filter": field to values), close, state (keys: visible, enable, must-input, combo items, a date's min and max, locked grid rows), cache (the page cache), record (an entity and its "values" put into the store meanwhile), tab (a tab container and the
 * "page" a user selects), postback (a typed value), import (the values a user imports into the record), f7 (prints the records offered), click, op, confirm;
 * on a list: select (the records whose rows a user selects), listlink (a link cell: its field and "row"), item (a
 * toolbar item clicked), openrow (a row opened);
 * with "on": FORMID, on the last child form of that id the form opened). In values, "@ref" is a record
 * (org, currency and bank are there from the start), "#ref" its id ("$ref" as text) and "yyyy-MM-dd" a date.
 */
public class OpenForm {
    /**
     * Ref name to stored record. "org", "currency", "bank" and "user" are put here first. A
     * scenario record with the same ref replaces the earlier one.
     */
    private static final Map<String, DynamicObject> REFS = new HashMap<>();
    /**
     * Set only by print, to the last form it reported as shown. pick and pickjson close this form,
     * so they need some earlier action to have shown one.
     */
    private static FormShowParameter lastShown;
    /**
     * The option of the "op" action now running. The listener compares against it so that it
     * reports only operations the form's own plugins start.
     */
    private static kd.bos.dataentity.OperateOption actionOption;

    public static void main(String[] args) throws IOException {
        REFS.put("org", record("bos_org", new JSONObject().fluentPut("number", "ORG01").fluentPut("name", "Head office")));
        REFS.put("currency", record("bd_currency", new JSONObject().fluentPut("number", "CNY").fluentPut("name", "Renminbi")));
        REFS.put("bank", record("bd_bebank", new JSONObject().fluentPut("number", "BANK01").fluentPut("name", "Example bank")));
        // Its id is 1 to match the current user id set just below.
        REFS.put("user", record("bos_user", new JSONObject().fluentPut("id", 1L).fluentPut("number", "USER01")
                .fluentPut("name", "Example user").fluentPut("phone", "13800000000")));
        RequestContext.get().setCurrUserId(1L);
        // The org id is whatever id the store gave the "org" record.
        RequestContext.get().setOrgId((Long) REFS.get("org").getPkValue());

        // With no argument, this form is opened.
        String arg = args.length > 0 ? args[0] : "lc_lettercredit_f7";
        JSONObject scenario = arg.endsWith(".json")
                ? JSON.parseObject(new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8))
                : new JSONObject().fluentPut("form", arg);
        JSONArray records = scenario.getJSONArray("records");
        // "records" may be absent; then nothing extra is stored.
        for (int i = 0; records != null && i < records.size(); i++) {
            JSONObject r = records.getJSONObject(i);
            // Records are saved in file order and REFS is updated after each save. So "@ref" in
            // values can only name a record listed earlier, never the record itself.
            REFS.put(r.getString("ref"), record(r.getString("entity"), r.getJSONObject("values")));
        }

        // A "pk" always makes this a bill parameter. Otherwise the form's kind decides between
        // list and plain.
        FormShowParameter parameter = scenario.containsKey("pk") ? new BillShowParameter() : list(scenario.getString("form"));
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(value(scenario.get("pk")));
            if (scenario.containsKey("status")) {
                // "status" must be the exact name of an OperationStatus constant, or valueOf
                // throws.
                parameter.setStatus(kd.bos.bill.OperationStatus.valueOf(scenario.getString("status")));
            }
        }
        parameter.setFormId(scenario.getString("form"));
        JSONObject params = scenario.getJSONObject("params");
        if (params != null) {
            // Param values go through value(), so "@ref", "#ref", "$ref" and dates are resolved as
            // in records.
            params.forEach((k, v) -> parameter.setCustomParam(k, value(v)));
        }
        FormView view = FormView.open(parameter);
        System.out.println("opened " + parameter.getFormId() + " (" + view.getMetadata().getKind() + ")");
        // Added only after the view has opened, so operations run while opening never reach this
        // listener.
        view.getPlugins().add(new kd.bos.form.plugin.AbstractFormPlugin() { // the operations the form's own plugins start
            @Override
            public void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs args) {
                kd.bos.dataentity.OperateOption option = ((kd.bos.form.operate.AbstractOperate) args.getSource()).getOption();
                // Identity compare: the option created for a scripted "op" is skipped, since act
                // already prints that result.
                if (option != actionOption) {
                    System.out.println("  the form ran " + args.getOperateKey() + " " + option.getVariables());
                }
            }
        });
        print(view);
        JSONArray actions = scenario.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            // With no "on", or no matching child, the action goes to the opened form itself.
            FormView target = on(view, actions.getJSONObject(i).getString("on"));
            act(target, actions.getJSONObject(i));
            if (target != view) {
                System.out.println("  (on " + target.getMetadata().getFormId() + ", caption "
                        + target.getFormShowParameter().getCaption() + ")");
                print(target);
            }
            // The opened form is printed after every action, even when the action was on a child.
            print(view);
        }
    }

    /** The view an action is on: the form itself, or ("on": FORMID) the last child view it opened of that form. */
    private static FormView on(FormView view, String formId) {
        // Starts at the form itself, so an unmatched or null id leaves the action on the opened
        // form.
        FormView target = view;
        for (FormView child : view.getChildren()) {
            if (child.getMetadata().getFormId().equals(formId)) {
                // No break, so a later child with the same form id wins.
                target = child;
            }
        }
        return target;
    }

    /** A list form (kind list) opens with a ListShowParameter of the bill it lists; any other form with a plain one. */
    private static FormShowParameter list(String formId) {
        FormMetadata meta = FormMetadata.get(formId);
        // An unknown form id (no metadata) also gets a plain parameter.
        if (meta == null || !"list".equals(meta.getKind())) {
            return new FormShowParameter();
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(meta.getEntity());
        return parameter;
    }

    private static void act(FormView view, JSONObject action) {
        System.out.println("> " + action);
        // Only the first matching key in this chain runs. An action with several keys does one
        // thing, and an unknown key only prints the action.
        if (action.containsKey("select")) {
            ((ListView) view).select(action.getJSONArray("select").stream().map(OpenForm::value).toArray());
        } else if (action.containsKey("listlink")) {
            ((ListView) view).hyperLinkClick(action.getString("listlink"), action.getIntValue("row"));
        } else if (action.containsKey("item")) {
            ((ListView) view).itemClick(action.getString("item"));
        } else if (action.containsKey("openrow")) {
            ((ListView) view).openRow(action.getIntValue("openrow"));
        } else if (action.containsKey("set")) {
            // Row -1 means a header field. Entry fields need "row".
            view.getModel().setValue(action.getString("set"), value(action.get("value")), 
                    action.containsKey("row") ? action.getIntValue("row") : -1);
        } else if (action.containsKey("addrow")) {
            // The cast below needs the row indexes to be JSON integers.
            view.addRow(action.getString("addrow"));
        } else if (action.containsKey("hyperlink")) {
            ((EntryGrid) view.getControl(action.getString("hyperlink"))).hyperLinkClick(action.getString("field"), action.getIntValue("row"));
        } else if (action.containsKey("selectrows")) {
            ((EntryGrid) view.getControl(action.getString("selectrows"))).selectRows(
                    action.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray(), 0);
        } else if (action.containsKey("show")) {
            // A known ref shows that one record as read back from the store. Any other text is
            // taken as an entity name, and all of its records are shown.
            DynamicObject ref = REFS.get(action.getString("show"));
            List<DynamicObject> stored = ref == null ? DataStore.all(action.getString("show"))
                    : Arrays.asList(DataStore.find(ref.getDataEntityType().getName(), ref.getPkValue()));
            // find gives null for a deleted record, which Arrays.asList keeps as a single null
            // element.
            if (stored.contains(null)) {
                System.out.println("  stored: none (deleted)");
                return;
            }
            stored.forEach(r -> r.values().keySet().forEach(k -> System.out.println("  stored " + k + " = " + show(r.get(k)))));
        } else if (action.containsKey("search")) {
            // Filter shape handed to search: "customfilter" holds items, each with a one-element
            // "FieldName" list and a "Value" list.
            Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
            List<Map<String, List<Object>>> items = new java.util.ArrayList<>();
            action.getJSONObject("filter").forEach((field, v) -> {
                Map<String, List<Object>> item = new HashMap<>();
                item.put("FieldName", java.util.Collections.singletonList(field));
                // Only "#ref" is resolved, to its id as text. "@ref" and other values are passed
                // through unchanged.
                item.put("Value", ((JSONArray) v).stream().map(x -> x.toString().startsWith("#") ? String.valueOf(value(x)) : x)
                        .collect(Collectors.toList()));
                items.add(item);
            });
            values.put("customfilter", items);
            ((kd.bos.form.control.FilterContainer) view.getControl(action.getString("search"))).search(values);
        } else if (action.containsKey("close")) {
            view.close();
        } else if (action.containsKey("import")) {
            Map<String, Object> imported = new HashMap<>();
            action.getJSONObject("import").forEach((k, v) -> imported.put(k, value(v)));
            view.importData(imported);
        } else if (action.containsKey("postback")) {
            view.postBack(action.getString("postback"), value(action.get("value")));
        } else if (action.containsKey("f7")) {
            // f7(-1) gives null when the picker was cancelled.
            List<DynamicObject> offered = ((BasedataEdit) view.getControl(action.getString("f7"))).f7(-1);
            System.out.println("  offered: " + (offered == null ? "none, cancelled" : offered.stream().map(OpenForm::show).collect(Collectors.toList())));
        } else if (action.containsKey("pick")) {
            // The ref must be in REFS. The picked row carries the record's id and its "name".
            DynamicObject picked = REFS.get(action.getString("pick"));
            ListSelectedRow row = new ListSelectedRow(picked.getPkValue());
            row.setName(picked.getString("name"));
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(row);
            view.closeShownForm(lastShown, rows);
        } else if (action.containsKey("pickjson")) {
            // true keeps the keys in the order the scenario lists them.
            JSONObject picked = new JSONObject(true);
            action.getJSONObject("pickjson").forEach((k, v) -> picked.put(k, value(v)));
            view.closeShownForm(lastShown, picked.toJSONString());
        } else if (action.containsKey("deleterows")) {
            view.deleteRows(action.getString("deleterows"), action.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray());
        } else if (action.containsKey("mainorg")) {
            ((MainOrgEdit) view.getControl(action.getString("mainorg"))).changeMainOrg(value(action.get("value")));
        } else if (action.containsKey("click")) {
            view.click(action.getString("click"));
        } else if (action.containsKey("op")) {
            kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
            // Stored before the call, so the listener can recognise this option while the
            // operation runs.
            actionOption = option;
            OperationResult result = view.invokeOperation(action.getString("op"), option);
            System.out.println("  operation " + action.getString("op") + (result.isSuccess() ? " succeeded" : " failed")
                    + (option.getVariables().isEmpty() ? "" : " with " + option.getVariables()));
        } else if (action.containsKey("tab")) {
            ((kd.bos.form.container.Tab) view.getControl(action.getString("tab"))).select(action.getString("page"));
        } else if (action.containsKey("state")) {
            // Keys are split on bare commas without trimming, so the list must have no spaces.
            for (String key : action.getString("state").split(",")) {
                Object control = view.getControl(key);
                System.out.println("  state " + key + ": visible=" + view.isVisible(key) + " enable=" + view.isEnable(key)
                        + " mustinput=" + view.isMustInput(key) + (control instanceof ComboEdit ? " items="
                        + ((ComboEdit) control).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()) : "")
                        + (control instanceof kd.bos.form.field.DateEdit ? " max=" + ((kd.bos.form.field.DateEdit) control).getMaxDate() : "")
                        + (control instanceof kd.bos.form.field.DateEdit ? " min=" + ((kd.bos.form.field.DateEdit) control).getMinDate() : "")
                        + (control instanceof kd.bos.form.field.DateRangeEdit ? " max=" + ((kd.bos.form.field.DateRangeEdit) control).getMaxDate() : "")
                        + (control instanceof EntryGrid ? " locked rows=" + java.util.stream.IntStream.range(0, view.getModel()
                        .getEntryRowCount(key)).filter(((EntryGrid) control)::isRowLock).boxed().collect(Collectors.toList()) : ""));
            }
        } else if (action.containsKey("record")) {
            // Stored only, not added to REFS, so later "@" values cannot name it.
            record(action.getString("record"), action.getJSONObject("values"));
        } else if (action.containsKey("cache")) {
            view.getPageCache().getAll().forEach((k, v) -> System.out.println("  cache " + k + " = " + v));
        } else if (action.containsKey("confirm")) {
            view.answerConfirm(MessageBoxResult.valueOf(action.getString("confirm")));
        }
    }

    /**
     * Creates, fills and saves one record of the entity. null values saves an empty record. The
     * saved object is returned.
     */
    private static DynamicObject record(String entity, JSONObject values) {
        DynamicObject obj = DataStore.newObject(entity);
        if (values != null) {
            values.forEach((k, v) -> {
                // Any JSON array is read as entry rows, so each of its elements must be an object.
                if (v instanceof JSONArray) {
                    // entry rows: a list of objects, each one row's values
                    for (Object r : (JSONArray) v) {
                        DynamicObject row = obj.getDynamicObjectCollection(k).addNew();
                        ((JSONObject) r).forEach((rk, rv) -> row.set(rk, value(rv)));
                    }
                } else {
                    obj.set(k, value(v));
                }
            });
        }
        return DataStore.save(obj);
    }

    private static Object value(Object v) {
        // Lists are resolved element by element.
        if (v instanceof List) {
            return ((List<?>) v).stream().map(OpenForm::value).collect(Collectors.toList());
        }
        if (!(v instanceof String)) {
            return v;
        }
        String s = (String) v;
        // The prefix picks the form: "@" gives the record, "#" its id, "$" the id as text. An
        // unknown ref gives null for "@" and throws for "#" and "$".
        if (s.startsWith("@") || s.startsWith("#") || s.startsWith("$")) {
            DynamicObject ref = REFS.get(s.substring(1));
            return s.startsWith("@") ? ref : s.startsWith("#") ? ref.getPkValue() : String.valueOf(ref.getPkValue());
        }
        // Only the exact four-two-two digit shape is parsed. SimpleDateFormat is lenient by
        // default, so an out-of-range month or day rolls over instead of failing.
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException(s, e);
            }
        }
        return s;
    }

    private static void print(FormView view) {
        if (view instanceof ListView) {
            for (DynamicObject row : ((ListView) view).getRows()) {
                System.out.println("  row " + row.values().entrySet().stream().map(e -> e.getKey() + "=" + show(e.getValue()))
                        .collect(Collectors.joining(", ")));
            }
            System.out.println("  selected " + Arrays.toString(((ListView) view).getSelectedRows().getPrimaryKeyValues()));
        }
        DynamicObject data = view.getModel().getDataEntity();
        // Lists skip the field dump, but the locked, hidden and must-input lists below still cover
        // the list model's properties.
        for (IDataEntityProperty p : view instanceof ListView ? new ArrayList<IDataEntityProperty>() : data.getDataEntityType().getProperties()) {
            System.out.println("  " + p.getName() + " = " + show(data.get(p.getName())));
        }
        List<String> names = data.getDataEntityType().getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.toList());
        System.out.println("  locked " + names.stream().filter(n -> !view.isEnable(n)).collect(Collectors.toList())
                + ", hidden " + names.stream().filter(n -> !view.isVisible(n)).collect(Collectors.toList())
                + ", must input " + names.stream().filter(view::isMustInput).collect(Collectors.toList()));
        for (String key : view.getMetadata().getControlKeys()) {
            Object control = view.getControl(key);
            if (control instanceof Label && ((Label) control).getText() != null) {
                System.out.println("  label " + key + ": " + ((Label) control).getText() + ((Label) control).getTips().stream()
                        .map(t -> " / tip: " + t.getContent()).collect(Collectors.joining()));
            } else if (control instanceof FieldEdit && ((FieldEdit) control).getCaption() != null) {
                System.out.println("  caption " + key + ": " + ((FieldEdit) control).getCaption());
            } else if (control instanceof Chart && ((Chart) control).getXAxis() != null) {
                Chart chart = (Chart) control;
                // Categories come from whichever axis is the category axis: Y for a horizontal
                // chart, else X.
                System.out.println("  chart " + key + ": " + (chart.getYAxis().getType() == AxisType.category ? chart.getYAxis() : chart.getXAxis())
                        .getCategorys() + " " + chart.getSeries().stream().map(x -> Arrays.toString(x.getData())).collect(Collectors.joining(" ")));
            }
        }
        for (String message : view.getMessages()) {
            System.out.println("  message: " + message);
        }
        // Messages, shown forms, executed operations and sent messages are all cleared after
        // printing. Each print then reports only what the last action added.
        view.getMessages().clear();
        if (view.isClosed()) {
            System.out.println("  closed" + (view.getReturnData() == null ? "" : ", returned " + view.getReturnData()));
        }
        for (FormShowParameter shown : view.getShownForms()) {
            System.out.println("  showed form: " + (shown instanceof ListShowParameter ? "list of " + ((ListShowParameter) shown).getBillFormId()
                    + " " + ((ListShowParameter) shown).getListFilterParameter().getQFilters() : shown.getFormId())
                    + (shown instanceof BillShowParameter ? " pk " + ((BillShowParameter) shown).getPkId() + " " + shown.getStatus() : "")
                    + " " + shown.getCustomParams());
            // Left at the last form in the list.
            lastShown = shown;
        }
        view.getShownForms().clear();
        for (Object[] op : TmcOperateServiceHelper.getExecuted()) {
            System.out.println("  operation run: " + op[0] + " on " + op[1] + " " + java.util.Arrays.toString((Object[]) op[2])
                    + " " + ((kd.bos.dataentity.OperateOption) op[3]).getVariables());
        }
        TmcOperateServiceHelper.getExecuted().clear();
        for (MessageInfo sent : MessageCenterServiceHelper.getSentMessages()) {
            System.out.println("  message sent to " + sent.getUserIds() + ": " + sent.getTitle());
        }
        MessageCenterServiceHelper.getSentMessages().clear();
    }

    private static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // Records are printed as entity#id plus their "number".
            return ref.getDataEntityType().getName() + "#" + ref.getPkValue() + " " + ref.get("number");
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).size() + " rows " + value;
        }
        return String.valueOf(value);
    }
}

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/**
 * The start: does the host's part and no more. Puts a few base records (an org, a currency, a bank) into the
 * store, opens the form it is given through the stand-in host, and prints the form's fields and the messages
 * its view showed.
 *
 * Usage: OpenForm FORMID, or OpenForm SCENARIO.json, a file that names more records to put into the store
 * ("records": entity, ref, values), the form to open ("form", and "pk" for a stored bill, "params" for its
 * custom params) and a user's actions on it ("actions": set, click, op, confirm). In values, "@ref" is a record
 * (org, currency and bank are there from the start), "#ref" its id and "yyyy-MM-dd" a date.
 */
public class OpenForm {
    private static final Map<String, DynamicObject> REFS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        REFS.put("org", record("bos_org", new JSONObject().fluentPut("number", "ORG01").fluentPut("name", "Head office")));
        REFS.put("currency", record("bd_currency", new JSONObject().fluentPut("number", "CNY").fluentPut("name", "Renminbi")));
        REFS.put("bank", record("bd_bebank", new JSONObject().fluentPut("number", "BANK01").fluentPut("name", "Example bank")));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId((Long) REFS.get("org").getPkValue());

        String arg = args.length > 0 ? args[0] : "lc_lettercredit_f7";
        JSONObject scenario = arg.endsWith(".json")
                ? JSON.parseObject(new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8))
                : new JSONObject().fluentPut("form", arg);
        JSONArray records = scenario.getJSONArray("records");
        for (int i = 0; records != null && i < records.size(); i++) {
            JSONObject r = records.getJSONObject(i);
            REFS.put(r.getString("ref"), record(r.getString("entity"), r.getJSONObject("values")));
        }

        FormShowParameter parameter = scenario.containsKey("pk") ? new BillShowParameter() : new FormShowParameter();
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(value(scenario.get("pk")));
        }
        parameter.setFormId(scenario.getString("form"));
        JSONObject params = scenario.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> parameter.setCustomParam(k, value(v)));
        }
        FormView view = FormView.open(parameter);
        System.out.println("opened " + parameter.getFormId() + " (" + view.getMetadata().getKind() + ")");
        print(view);
        JSONArray actions = scenario.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            act(view, actions.getJSONObject(i));
            print(view);
        }
    }

    private static void act(FormView view, JSONObject action) {
        System.out.println("> " + action);
        if (action.containsKey("set")) {
            view.getModel().setValue(action.getString("set"), value(action.get("value")));
        } else if (action.containsKey("click")) {
            view.click(action.getString("click"));
        } else if (action.containsKey("op")) {
            OperationResult result = view.invokeOperation(action.getString("op"));
            System.out.println("  operation " + action.getString("op") + (result.isSuccess() ? " succeeded" : " failed"));
        } else if (action.containsKey("confirm")) {
            view.answerConfirm(MessageBoxResult.valueOf(action.getString("confirm")));
        }
    }

    private static DynamicObject record(String entity, JSONObject values) {
        DynamicObject obj = DataStore.newObject(entity);
        if (values != null) {
            values.forEach((k, v) -> obj.set(k, value(v)));
        }
        return DataStore.save(obj);
    }

    private static Object value(Object v) {
        if (!(v instanceof String)) {
            return v;
        }
        String s = (String) v;
        if (s.startsWith("@") || s.startsWith("#")) {
            DynamicObject ref = REFS.get(s.substring(1));
            return s.startsWith("@") ? ref : ref.getPkValue();
        }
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
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            System.out.println("  " + p.getName() + " = " + show(data.get(p.getName())));
        }
        for (String message : view.getMessages()) {
            System.out.println("  message: " + message);
        }
        view.getMessages().clear();
        for (FormShowParameter shown : view.getShownForms()) {
            System.out.println("  showed form: " + shown.getFormId() + " " + shown.getCustomParams());
        }
        view.getShownForms().clear();
    }

    private static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.getDataEntityType().getName() + "#" + ref.getPkValue() + " " + ref.get("number");
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).size() + " rows " + value;
        }
        return String.valueOf(value);
    }
}

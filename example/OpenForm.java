import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/**
 * The start: does the host's part and no more. Puts a few base records (an org, a currency, a bank) into the
 * store, opens the form whose id it is given through the stand-in host, and prints the form's fields and the
 * messages its view showed. Usage: OpenForm FORMID
 */
public class OpenForm {
    public static void main(String[] args) {
        String formId = args.length > 0 ? args[0] : "lc_lettercredit_f7";
        DynamicObject org = record("bos_org", "number", "ORG01", "name", "Head office");
        record("bd_currency", "number", "CNY", "name", "Renminbi");
        record("bd_bebank", "number", "BANK01", "name", "Bank of the example");
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId((Long) org.getPkValue());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        FormView view = FormView.open(parameter);
        System.out.println("form " + formId + " (" + view.getMetadata().getKind() + ")");
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            System.out.println("  " + p.getName() + " = " + show(data.get(p.getName())));
        }
        for (String message : view.getMessages()) {
            System.out.println("message: " + message);
        }
    }

    private static DynamicObject record(String entity, Object... values) {
        DynamicObject obj = DataStore.newObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return DataStore.save(obj);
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

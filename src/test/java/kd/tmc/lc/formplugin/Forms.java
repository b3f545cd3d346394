/*
 * Test helpers that create stored records and open forms by id. record takes alternating key/value
 * pairs, sets them on a new DataStore object and returns what the save gives back. open and
 * openList pass such pairs as custom params, and openBill opens an existing bill by primary key.
 */
package kd.tmc.lc.formplugin;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/** Test support: records put into the store, and forms opened through their registration. */
public final class Forms {
    private Forms() {
    }

    public static DynamicObject record(String entity, Object... values) {
        DynamicObject obj = DataStore.newObject(entity);
        // Pairs must alternate a String key and a value; an odd count makes values[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        // Tests rely on the returned object for its primary key and for adding rows before saving
        // again.
        return DataStore.save(obj);
    }

    public static FormView open(String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter);
    }

    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }

    /** Opens the list of a bill form (forms/BILLFORMID_list), with its custom params. */
    public static ListView openList(String billFormId, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        // The list form id is the bill id plus "_list", e.g. lc_bizapply gives lc_bizapply_list.
        parameter.setFormId(billFormId + "_list");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        // The opened view is cast to ListView, so the form registered under the list id must
        // produce one.
        return (ListView) FormView.open(parameter);
    }
}

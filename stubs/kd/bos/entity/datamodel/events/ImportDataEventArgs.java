// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

/** afterImportData's argument: the values a user imported into the view's record. */
public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}

// Stand-in of the host platform: one import row after its values are in the model, before it is
// saved; a plug-in cancels the row with messages.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs extends BeforeImportDataEventArgs {

    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source, sourceData);
    }
}

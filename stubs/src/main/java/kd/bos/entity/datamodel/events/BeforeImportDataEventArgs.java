// Stand-in of the host platform: one source row of an import before it reaches the model; a
// plug-in cancels the row with messages (kept by the first row number given).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BeforeImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> sourceData;
    private final Map<Integer, List<String>> cancelMessages = new TreeMap<>();
    private boolean cancel;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(int startRow, int endRow, String message) {
        cancelMessages.computeIfAbsent(startRow, k -> new ArrayList<>()).add(message);
    }

    /** The message the row is cancelled with. */
    public void setCancelMessage(String message) {
        addCancelMessage(0, 0, message);
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }

    public void setCancelMessages(int startRow, int endRow, List<String> messages) {
        cancelMessages.put(startRow, messages);
    }
}

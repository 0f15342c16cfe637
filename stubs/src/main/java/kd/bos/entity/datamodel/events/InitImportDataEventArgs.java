// Stand-in of the host platform: the rows of an import before they are saved; a plug-in cancels a
// row (by its index in the source list) with a message.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, String> cancelMessages = new TreeMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void addCancelMessage(int index, int startRow, int endRow, String message) {
        cancelMessages.merge(index, message, (a, b) -> a + "; " + b);
    }

    /** The cancelled rows by index with their messages. */
    public Map<Integer, String> getCancelMessages() {
        return cancelMessages;
    }
}

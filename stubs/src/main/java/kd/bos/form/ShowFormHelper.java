// Stand-in of the host platform: builds the parameter that shows the list of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The list of the entity as a picker, choosing one row or, when isMultiSelect, several. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId("bos_listf7");
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}

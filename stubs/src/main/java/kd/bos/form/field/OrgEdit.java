// Stand-in of the host platform: the edit of an org field; it may offer only leaf orgs (those no
// other org sits under).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrgEdit extends BasedataEdit {

    private boolean onlyLeaves;

    public OrgEdit(String key) {
        super(key);
    }

    public void setIsOnlyDisplayOrgLeaves(Boolean onlyLeaves) {
        this.onlyLeaves = onlyLeaves;
    }

    @Override
    public boolean fireBeforeF7Select(BeforeF7SelectEvent evt) {
        if (onlyLeaves) {
            List<Object> parents = new ArrayList<>();
            for (DynamicObject org : Store.all("bos_org")) {
                if (org.getDynamicObject("parent") != null) {
                    parents.add(org.getDynamicObject("parent").getPkValue());
                }
            }
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "not in", parents));
        }
        return super.fireBeforeF7Select(evt);
    }
}

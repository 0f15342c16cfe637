/*
 * Limits cost centers to those of one accounting org that are enabled. One method adds these
 * filters to a picker's list, and the other asks yes or no for a single cost center.
 */
package kd.fi.fa.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本中心的可用范围。
 */
public class FaF7CostCenterUtils {

    /** 成本中心选择时只列出该核算组织已启用的成本中心；没有组织时不限制。 */
    public static void beforeCostCenterSelect(BeforeF7SelectEvent evt, DynamicObject org) {
        // With a null org the picker's filters are left as they are, so every cost center is
        // offered.
        if (org != null) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(Arrays.asList(
                new QFilter("accountorg", "=", org.getPkValue()), new QFilter("enable", "=", Boolean.TRUE)));
        }
    }

    /** 成本中心是否属于该核算组织且已启用。 */
    public static boolean checkCostCenterHasValidator4Org(long orgId, long costCenterId) {
        // True only when one record matches the id, the org and the enable flag at once; an id of
        // another org or a disabled one gives false.
        return QueryServiceHelper.exists("bos_costcenter", new QFilter[] {new QFilter("id", "=", costCenterId),
            new QFilter("accountorg", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)});
    }
}

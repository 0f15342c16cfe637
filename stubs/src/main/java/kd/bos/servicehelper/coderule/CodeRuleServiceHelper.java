// Stand-in of the host platform: the code rule service. A rule is a "bos_coderule" record of an
// entity (bizobjectid), for one org or for all (org empty): the number is its prefix and its next
// serial, zero-padded to seriallength; the last serial handed out is kept on the rule.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {

    /** The next number of the entity's rule for the org, or null when it has none. */
    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        String[] numbers = getBatchNumber(entityNumber, dataObject, orgId, 1);
        return numbers.length == 0 ? null : numbers[0];
    }

    /** The next count numbers of the entity's rule for the org, or none when it has no rule. */
    public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject dataObject, String orgId,
        int count) {
        QFilter ofOrg = new QFilter("org", "=", Long.valueOf(orgId)).or(new QFilter("org", "is null"));
        List<DynamicObject> rules = Store.load("bos_coderule",
            new QFilter[] {new QFilter("bizobjectid", "=", entityNumber), ofOrg});
        if (rules.isEmpty()) {
            return new String[0];
        }
        DynamicObject rule = rules.get(0);
        String[] numbers = new String[count];
        int serial = rule.getInt("serial");
        for (int i = 0; i < count; i++) {
            String digits = String.valueOf(++serial);
            int padding = Math.max(0, rule.getInt("seriallength") - digits.length());
            numbers[i] = rule.getString("prefix") + "0".repeat(padding) + digits;
        }
        rule.set("serial", serial);
        Store.save(rule);
        return numbers;
    }
}

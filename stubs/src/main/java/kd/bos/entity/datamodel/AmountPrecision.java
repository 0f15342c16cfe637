// Stand-in of the host platform: an amount as a list shows it.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class AmountPrecision extends NumberPrecision {

    public AmountPrecision(BigDecimal value) {
        super(value);
    }
}

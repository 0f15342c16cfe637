// Stand-in of the host platform: a number as a list shows it, with its precision, grouping and sign.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberPrecision {

    private final BigDecimal value;
    private int precision = 2;
    private boolean groupingUsed;
    private boolean showSign;
    private String sign = "";
    private boolean stripTrailingZeros = true;

    public NumberPrecision(BigDecimal value) {
        this.value = value == null ? BigDecimal.ZERO : value;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }

    public void setShowSign(boolean showSign) {
        this.showSign = showSign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }

    /** The text the list shows: "¥1,234.50" with the sign, grouping and precision set. */
    public String format() {
        BigDecimal shown = value.setScale(precision, RoundingMode.HALF_UP);
        if (stripTrailingZeros) {
            shown = shown.stripTrailingZeros();
        }
        DecimalFormat format = new DecimalFormat(groupingUsed ? "#,##0" : "0");
        format.setMinimumFractionDigits(Math.max(shown.scale(), 0));
        format.setMaximumFractionDigits(Math.max(shown.scale(), 0));
        return (showSign && sign != null ? sign : "") + format.format(shown);
    }
}

// Stand-in of the host platform: the parameter that shows a mobile bill.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}

// Stand-in of the host platform: the parameter that shows a mobile form.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}

// Stand-in of the host platform: the button the user answered a confirm box with.
package kd.bos.form;

public enum MessageBoxResult {
    OK, Cancel, Yes, No
}

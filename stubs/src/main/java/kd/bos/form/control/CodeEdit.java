// Stand-in of the host platform: a code editor control holding a text.
package kd.bos.form.control;

public class CodeEdit extends Control {

    private String text;

    public CodeEdit(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

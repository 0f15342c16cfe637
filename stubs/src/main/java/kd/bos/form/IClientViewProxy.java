// Stand-in of the host platform: the actions a form sends to its client.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String name, Object args);
}

package kd.fi.fa.business.model;

/**
 * What a closing child form hands to its parent: the action the parent is to take.
 */
public class ReturnDataBean {

    public enum ActionCode {
        CloseAndUpdate
    }

    private final ActionCode actionCode;

    public ReturnDataBean(ActionCode actionCode) {
        this.actionCode = actionCode;
    }

    public ActionCode getActionCode() {
        return actionCode;
    }
}

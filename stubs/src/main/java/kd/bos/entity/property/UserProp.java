// Stand-in of the host platform: a UserProp field of an entity.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    private boolean currentUserDefault;

    public boolean isCurrentUserDefault() {
        return currentUserDefault;
    }

    public void setCurrentUserDefault(boolean currentUserDefault) {
        this.currentUserDefault = currentUserDefault;
    }
}

/*
 * Holds an activation state as two strings. The setters return this, so calls chain, for example
 * new State().setIsActive(a).setActivationEndTime(b).
 */
package nornetia.com.wonderfi.Entities;

public class State {

    private String isActive;
    private String activationEndTime;

    public String getIsActive() {
        return isActive;
    }

    public State setIsActive(String isActive) {
        this.isActive = isActive;
        return this;
    }

    public String getActivationEndTime() {
        return activationEndTime;
    }

    public State setActivationEndTime(String activationEndTime) {
        this.activationEndTime = activationEndTime;
        return this;
    }
}

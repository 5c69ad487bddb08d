package vc.bjn.catalyst.listenerservice.wizard.control;

import vc.bjn.catalyst.listenerservice.wizard.AbstractStep;

/**
 * Where the wizard goes after a step: to another step, or it finishes, or it is cancelled.
 */
public class FlowControl {

    /**
     * GO_TO carries a step; FINISH and CANCEL end the wizard with that action.
     */
    public enum Action {
        GO_TO,
        FINISH,
        CANCEL
    }

    private final Action action;
    private final Class<? extends AbstractStep> step;

    /**
     * Only the factories below build instances, so the step is non-null only for GO_TO.
     */
    private FlowControl(Action action, Class<? extends AbstractStep> step) {
        this.action = action;
        this.step = step;
    }

    public static FlowControl goTo(Class<? extends AbstractStep> step) {
        return new FlowControl(Action.GO_TO, step);
    }

    public static FlowControl finish() {
        return new FlowControl(Action.FINISH, null);
    }

    public static FlowControl cancel() {
        return new FlowControl(Action.CANCEL, null);
    }

    public Action getAction() {
        return action;
    }

    /**
     * The step to go to; null unless the action is GO_TO.
     */
    public Class<? extends AbstractStep> getStep() {
        return step;
    }
}

package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * The text-UI setup wizard: runs its steps, from the first in order, until one finishes or cancels
 * it. Each step is a bean; @Order puts the first one first.
 */
@Component
@Profile("setup")
public class SetupWizard {

    private static final Logger LOGGER = LoggerFactory.getLogger(SetupWizard.class);

    /**
     * Optional, so that with no steps start returns FINISH at once.
     */
    @Autowired(required = false)
    private List<AbstractStep> steps;

    /**
     * The terminal, taken over until the program exits.
     */
    @Bean(destroyMethod = "stopScreen")
    public static Screen screen() throws IOException {
        Screen screen = new DefaultTerminalFactory().createScreen();
        // The screen must be started before the text GUI draws on it; stopScreen at context close
        // gives the terminal back.
        screen.startScreen();
        return screen;
    }

    @Bean
    public static MultiWindowTextGUI textGUI(Screen screen) {
        return new MultiWindowTextGUI(screen);
    }

    /**
     * Runs the steps; returns when the wizard is finished or cancelled.
     */
    public FlowControl.Action start() {
        // The list comes in @Order order, so the @Order(1) step runs first.
        AbstractStep step = steps == null || steps.isEmpty() ? null : steps.get(0);
        while (step != null) {
            FlowControl flow = step.onPreCreate();
            // A null from onPreCreate means show the step; anything else skips its dialogs and is
            // used as the next move.
            if (flow == null) {
                step.onCreate();
                step.onPostCreate();
                flow = step.getNextStep();
            }
            if (flow.getAction() != FlowControl.Action.GO_TO) {
                LOGGER.info("Setup wizard ended: {}", flow.getAction());
                return flow.getAction();
            }
            // Steps may loop back, e.g. to retry, with no limit until one finishes or cancels.
            step = find(flow.getStep());
        }
        // Reached only when there are no steps.
        return FlowControl.Action.FINISH;
    }

    private AbstractStep find(Class<? extends AbstractStep> stepClass) {
        // The first step that is an instance of the class wins, so a subclass bean also matches
        // its parent's class.
        for (AbstractStep step : steps) {
            if (stepClass.isInstance(step)) {
                return step;
            }
        }
        throw new IllegalStateException("No step " + stepClass.getName());
    }
}

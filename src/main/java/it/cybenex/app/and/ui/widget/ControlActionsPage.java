package it.cybenex.app.and.ui.widget;

import it.cybenex.app.and.model.ControlAction;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the actions strip: at most four actions.
 */
public class ControlActionsPage {

    protected List<ControlAction> actions = new ArrayList<>();

    public void addAction(ControlAction action) {
        actions.add(action);
    }

    public List<ControlAction> getActions() {
        return actions;
    }
}

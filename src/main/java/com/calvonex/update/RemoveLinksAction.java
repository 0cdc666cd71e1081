package com.calvonex.update;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * This class removes the link structure, as the inverse of
 * CreateLinksAction.
 *
 */
public class RemoveLinksAction extends ProvisioningAction {

    /**
     * Remove the links, using the undo() method of CreateLinksAction.
     * 
     * @param parameters is specific to this provisioning engine.
     *                   It is used to communicate between action
     *                   items.
     * @return status with the result of the remove link operation.
     */
    @Override
    public IStatus execute(Map<String,Object> parameters) {
        // Execute and undo are swapped with respect to CreateLinksAction. The same "iu", "source"
        // and "target" parameters pick the remove-links program here.
        return new CreateLinksAction().undo(parameters);
    }

    /**
     * Create the links again, using the execute() method of CreateLinksAction.
     *
     * @param parameters is specific to this provisioning engine.
     *                   It is used to communicate between action
     *                   items.
     * @return status with a flag that indicates the result of the undo.
     */
    @Override
    public IStatus undo(Map<String,Object> parameters) {
        // Undoing a removal reruns the create-links program with the same parameters.
        return new CreateLinksAction().execute(parameters);
    }

}

package com.calvonex.update;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * This action unregisters an add-on from the registry of
 * the target installation directory. It simply transfers all logic
 * to the Register add-on action.
 * 
 */
public class UnregisterAddonAction extends ProvisioningAction {
    /**
     * Forward the execution of this add-on action
     * to the RegisterAddonAction class, using the undo method.
     */
    @Override
    public IStatus execute ( Map<String,Object> parameters ) {
        // Unregistering removes the entry only when the registered version equals "featureVer".
        return new RegisterAddonAction().undo ( parameters );
    }
    /**
     * Forward the execution of this undo method to the
     * RegisterAddonAction class.
     */
    @Override
    public IStatus undo ( Map<String,Object> parameters ) {
        // Undo writes the ID and version back, creating the file if needed.
        return new RegisterAddonAction().execute(parameters);
    }
}

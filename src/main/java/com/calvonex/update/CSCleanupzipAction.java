package com.calvonex.update;

import com.calvonex.p2.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.touchpoint.natives.actions.CleanupzipAction;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * This class provisions the Cleanupzip action.
 *
 */
public class CSCleanupzipAction extends ProvisioningAction {
    /**
     * Run the Cleanupzip action with the target directory
     * replaced by its canonical path.
     * 
     * @param parameters the action parameters.
     * @return the status of the Cleanupzip action.
     */
    @SuppressWarnings("deprecation")
    @Override
    public IStatus execute(Map<String,Object> parameters) {
        final CleanupzipAction action = new CleanupzipAction();
        // Copy the map so replacing "target" does not change the caller's parameters.
        parameters = new HashMap<String,Object>(parameters);
        String user_install_dir = (String)parameters.get("target");
        try {
            // Resolve relative segments and symbolic links before CleanupzipAction sees the path.
            // A missing "target" makes new File throw a NullPointerException, which this catch
            // does not handle.
            user_install_dir = new File(user_install_dir).getCanonicalPath();
        }
        catch (IOException e) {
            // If resolution fails, the cleanup is not run and the logged error status is returned.
            return Logger.log("Cleanupzip failed", e);
        }
        parameters.put("target", user_install_dir);
        return action.execute(parameters);
    }

    /**
     * Undo the Cleanupzip action with the target directory
     * replaced by its canonical path.
     * 
     * @param parameters the action parameters.
     * @return the status of the Cleanupzip undo.
     */
    @SuppressWarnings("deprecation")
    @Override
    public IStatus undo(Map<String,Object> parameters) {
        final CleanupzipAction action = new CleanupzipAction();
        // Copy the map so the caller's "target" entry stays unchanged.
        parameters = new HashMap<String,Object>(parameters);
        String user_install_dir = (String)parameters.get("target");
        try {
            // Undo must resolve the path the same way as execute so both operate on the same
            // directory.
            user_install_dir = new File(user_install_dir).getCanonicalPath();
        }
        catch (IOException e) {
            return Logger.log("Cleanupzip undo failed", e);
        }
        parameters.put ( "target", user_install_dir);
        return action.undo(parameters);
    }
}

package com.calvonex.update;

import com.calvonex.p2.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.touchpoint.natives.actions.UnzipAction;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * This class provisions the Unzip action, using the canonical
 * path of the target directory.
 *
 */
public class CSUnzipAction extends ProvisioningAction {
    /**
     * Unpack the zipped blob into the canonical target directory.
     * 
     * @param parameters the action parameters.
     * @return the status of the Unzip action.
     */
    @SuppressWarnings("deprecation")
    @Override
    public IStatus execute(Map<String,Object> parameters) {
        final UnzipAction action = new UnzipAction();
        // Copy the map so replacing "target" does not change the caller's parameters.
        parameters = new HashMap<String,Object>(parameters);
        String user_install_dir = (String)parameters.get("target");
        try {
            // Canonicalise the path before unpacking. A missing "target" throws a
            // NullPointerException, which this catch does not handle.
            user_install_dir = new File(user_install_dir).getCanonicalPath();
        }
        catch (IOException e) {
            // If resolution fails, nothing is unpacked and the logged error status is returned.
            return Logger.log("Unzip failed", e);
        }
        parameters.put("target", user_install_dir);
        return action.execute(parameters);
    }
    /**
     * Undo the Unzip action in the canonical target directory.
     * 
     * @param parameters the action parameters.
     * @return the status of the Unzip undo.
     */
    @SuppressWarnings("deprecation")
    @Override
    public IStatus undo(Map<String,Object> parameters) {
        final UnzipAction action = new UnzipAction();
        parameters = new HashMap<String,Object>(parameters);
        String user_install_dir = (String)parameters.get("target");
        try {
            // Undo resolves the path the same way as execute so it acts on the same directory.
            user_install_dir = new File(user_install_dir).getCanonicalPath();
        }
        catch (IOException e) {
            return Logger.log("Unzip undo failed", e);
        }
        parameters.put ( "target", user_install_dir);
        return action.undo(parameters);
    }
}

package com.calvonex.update;

import com.calvonex.p2.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * Changes the Registry file upon successful install.
 * 
 */
public class RegisterAddonAction extends ProvisioningAction {
    private static final String PARM_FEATURE_ID = "featureId";
    private static final String PARM_FEATURE_VER = "featureVer";
    private static final String PARM_REG_FILE = "registryFile";
    private static final String REG_DIR = "uninstall";

    /**
     * Create the registry file, if it does not already exist.
     * Add or overwrite the feature and version in the file.
     * 
     * @param parameters Contains the location of the registry file relative to
     *                   the installation directory.
     * @return status with the result of the registry update.
     */
    @Override
    public IStatus execute(Map<String,Object> parameters) {
        String user_install_dir = (String) parameters.get("target");
        String feature_id = (String) parameters.get(PARM_FEATURE_ID);
        String feature_ver = (String) parameters.get(PARM_FEATURE_VER);
        String reg_file = (String) parameters.get(PARM_REG_FILE);
        return updateRegistry ( user_install_dir, reg_file, feature_id, feature_ver);
    }

    /**
     * Remove the feature from the registry file, if it is registered
     * with the same version.
     * 
     * @param parameters Contains the location of the registry file relative to
     *                   the installation directory.
     * @return status with the result of the registry removal.
     */
    @Override
    public IStatus undo(Map<String,Object> parameters) {
        String user_install_dir = (String) parameters.get("target");
        String feature_id = (String) parameters.get(PARM_FEATURE_ID);
        String feature_ver = (String) parameters.get(PARM_FEATURE_VER);
        String reg_file = (String) parameters.get(PARM_REG_FILE);
        return removeRegistry ( user_install_dir, reg_file, feature_id, feature_ver);
    }

    /*
     * Get the registry file name from the input directory and input file name.
     */
    private static File getRegistryFile(String user_install_dir, String reg_file) {
        // The path is target/uninstall/reg_file. Example: "/opt/app" and "addons.properties" give
        // "/opt/app/uninstall/addons.properties". A null part becomes the text "null".
        return new File(user_install_dir + File.separator + REG_DIR + File.separator + reg_file);
    }

    // Update the registry file with the input feature_id and feature_ver.
    private static IStatus updateRegistry(String user_install_dir, String reg_file, String feature_id, String feature_ver) {

        IStatus status = Status.OK_STATUS;
        File reg = getRegistryFile(user_install_dir, reg_file);
        try {
            // Return values are ignored. These calls only make sure the file exists so the read
            // below does not fail on first install. An existing file is left untouched.
            reg.getParentFile().mkdirs();
            reg.createNewFile();
            final FileInputStream fis = new FileInputStream(reg);
            final Properties prop = new Properties();
            // Existing entries are loaded first because the output stream below truncates the
            // file. Without this, other features would be lost.
            prop.load(fis);
            fis.close();
            // Insert or overwrite the feature ID and feature version.
            prop.setProperty(feature_id, feature_ver);
            final FileOutputStream fos = new FileOutputStream(reg);
            // Even with a null comment, store writes a date comment line.
            prop.store(fos, null);
            fos.close();
        } catch ( Exception e ) {
            status = Logger.log("Could not add " + feature_id + " to registry file " + reg, e);
        }

        return status;
    }

    // Read the registry file and look for feature_id and feature_ver.
    // The feature is removed only if it is registered with feature_ver.
    private static IStatus removeRegistry(String user_install_dir, String reg_file, String feature_id, String feature_ver) {

        IStatus status = Status.OK_STATUS;
        File reg = getRegistryFile(user_install_dir, reg_file);

        try {
            // A missing registry file is reported as an error, unlike updateRegistry, which
            // creates it.
            final FileInputStream fis = new FileInputStream(reg);
            final Properties prop = new Properties();
            prop.load(fis);
            fis.close();

            // Only remove it if the versions are the same.
            String reg_feature_ver = prop.getProperty(feature_id);
            // An absent feature or a different version leaves the file unwritten and returns OK.
            if ( reg_feature_ver != null && 
                 reg_feature_ver.equals(feature_ver) ) {
                prop.remove(feature_id);
                final FileOutputStream fos = new FileOutputStream(reg);
                prop.store(fos, null);
                fos.close();
            }
        } catch ( Exception e ) {
            status = Logger.log("Could not remove " + feature_id + " from registry file " + reg, e);
        }
        return status;
    }
}

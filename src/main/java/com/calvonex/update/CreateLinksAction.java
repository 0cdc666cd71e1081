package com.calvonex.update;

import com.calvonex.p2.Logger;
import com.calvonex.util.ProgramRunner;
import com.calvonex.util.ProgramRunnerOutput;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * This class provisions link creation programs.
 * This uses the following parameters:
 *   target : The destination installation directory<br>
 *   source : The location of the link programs<br>
 *   iu : The installable unit; its ID is the basis for naming
 *        the link programs<br>
 *                
 */
@SuppressWarnings("nls")
public class CreateLinksAction extends ProvisioningAction {

    private final static int CREATE_LINKS_TIMEOUT = 600;
    private final static int REMOVE_LINKS_TIMEOUT = 600;
    /**
     * Host names are appended to the program name. See the example in createLinks.
     */
    private final static String HOST_IA32_WINDOWS = "i686-mingw32";
    private final static String HOST_IA32_LINUX = "i686-pc-linux-gnu";
    private final static String HOST_IA32_MACOSX = "i686-darwin8";
    private final static String HOST_EXE_IA32_WINDOWS = ".exe";
    private final static String chmod_cmd = "chmod";
    private final static String chmod_opt = "755";
    private final static int CHMOD_TIMEOUT = 60;
    /**
     * Only win32 program paths longer than this many characters are copied to a short temporary
     * path.
     */
    private final static int MAX_INVOCATION_LENGTH = 260;

    /**
     * Create links in the install directory.
     * 
     * @param parameters is specific to this provisioning engine.
     *                   It is used to communicate between action
     *                   items.
     * @return status with the result of the create link operation.
     */
    @Override
    public IStatus execute(Map<String,Object> parameters) {
        IInstallableUnit iu = (IInstallableUnit) parameters.get("iu");
        String blobLocation = (String) parameters.get ( "source");
        String user_install_dir = (String) parameters.get( "target");
        return createLinks (user_install_dir, blobLocation, iu);
    }

    /**
     * Remove the links that were created in the install directory.
     *
     * @param parameters is specific to this provisioning engine.
     *                   It is used to communicate between action
     *                   items.
     * @return status with a flag that indicates the result of the undo.
     */
    @Override
    public IStatus undo(Map<String,Object> parameters) {
        IInstallableUnit iu = (IInstallableUnit) parameters.get("iu");
        String blobLocation = (String) parameters.get("source");
        String user_install_dir = (String) parameters.get("target");
        return removeLinks (user_install_dir, blobLocation, iu);
    }

    // Find the appropriate host suffix for the program.
    // Current supported hosts:
    //   Windows x86
    //   Linux x86
    //   Mac OS X x86
    // Return null for unknown hosts.
    private static String getHostSuffix() {

        // Only the "x86" architecture matches, so any other architecture, such as x86_64, gets
        // null and the link programs are skipped.
        if ( "win32".equals ( Platform.getOS () ) && 
             "x86".equals ( Platform.getOSArch () ) )
            return HOST_IA32_WINDOWS + HOST_EXE_IA32_WINDOWS;

        if ( "linux".equals ( Platform.getOS () ) && 
             "x86".equals ( Platform.getOSArch () ) )
            return HOST_IA32_LINUX;
        
        if ( "macosx".equals ( Platform.getOS () ) && 
             "x86".equals ( Platform.getOSArch () ) )
            return HOST_IA32_MACOSX;

        return null;
    }
    
    // Return true if the 'chmod' program should be run.
    private static boolean runChmod () {
        
        // Windows always gets false here, so chmod never runs there.
        if ( "linux".equals ( Platform.getOS () ) && 
             "x86".equals ( Platform.getOSArch () ) )
            return true;

        if ( "macosx".equals ( Platform.getOS () ) && 
             "x86".equals ( Platform.getOSArch () ) )
            return true;
        
        return false;
    }

    // Run a program with the given timeout.
    // split[0] is the program to run; it can be specified as a full path.
    // Throw an exception if running the program failed or it returned
    // with a non-zero exit code.
    private static void run(String [] split, int timeout) throws Exception {

        // A throw or a non-zero exit becomes an Exception carrying the runner output. Callers
        // catch it and turn it into an error status.
        final ProgramRunnerOutput process_out = ProgramRunner.exec(split, null, timeout, false);
        if ( process_out.threw() || process_out.get_exitcode() != 0 )
            throw new Exception(process_out.toString());
    }

    // Create the links in the destination directory, user_install_dir.  
    // The source directory contains the link programs.
    private static IStatus createLinks(String user_install_dir, String sourceDir, 
            IInstallableUnit iu) {

        // On an unknown host this OK status is returned unchanged, so provisioning goes on with
        // only a logged message.
        IStatus status = Status.OK_STATUS;

        // iu must be non-null, since getId is called on it.
        String create_links_prefix = "create-links-"+iu.getId()+"-";
        String create_links_suffix = getHostSuffix();
        boolean chmod_exec = runChmod();

        if ( create_links_suffix == null ) {
            // We do not support link creation on the current host.
            // Print warning.
            Logger.log("Warning: Unknown host. Link creation program will not run.");
            return status;
        }

        String create_links = create_links_prefix+create_links_suffix;
        // Example: source "/opt/blob", ID "a.b" on Linux x86 gives
        // "/opt/blob/create-links-a.b-i686-pc-linux-gnu".
        create_links = sourceDir+File.separator+create_links;

        try {

            // The length is measured on the full path, so a long source directory alone can
            // trigger the copy.
            if ( "win32".equals ( Platform.getOS () ) &&
                    create_links.length() > MAX_INVOCATION_LENGTH) {
                // Copy the program to a short temporary path when its
                // path is too long to be invoked.
                create_links = shortenPath(create_links);
            }

            // chmod runs on the path that will actually be executed, so it must come after any
            // shortening. If it fails, the link program does not run.
            if ( chmod_exec )
                run ( new String[] { chmod_cmd, chmod_opt, create_links }, CHMOD_TIMEOUT);

            // The program gets the install directory as its only argument.
            run ( new String[] { create_links, user_install_dir }, CREATE_LINKS_TIMEOUT);

        } catch (Exception e) {
            // Any failure, including chmod or the copy, is logged and returned as an error status.
            status = Logger.log("Link creation failed", e);
        }

        return status;
    }

    // Run the remove_links program to remove the link structure
    // in the destination installation directory, user_install_dir.
    private static IStatus removeLinks(String user_install_dir, String sourceDir, 
            IInstallableUnit iu) {

        IStatus status = Status.OK_STATUS;

        // Removal programs use the same naming as creation, with "remove-links-" as the prefix.
        String remove_links_prefix = "remove-links-"+iu.getId()+"-";
        String remove_links_suffix = getHostSuffix();
        boolean chmod_exec = runChmod();

        if ( remove_links_suffix == null ) {
            // We do not support link removal on the current host.
            // Print warning.
            Logger.log("Warning: Unknown host. Link removal program will not run.");
            return status;
        }

        String remove_links = remove_links_prefix+remove_links_suffix;
        remove_links = sourceDir+File.separator+remove_links;
        
        try {

            if ( "win32".equals ( Platform.getOS () ) &&
                    remove_links.length() > MAX_INVOCATION_LENGTH) {
                // Copy the program to a short temporary path when its
                // path is too long to be invoked.
                remove_links = shortenPath(remove_links);
            }
            
            // Change permission of link program, if applicable.
            if ( chmod_exec )
                run ( new String[] { chmod_cmd, chmod_opt, remove_links }, CHMOD_TIMEOUT);


            // The program gets the install directory as its only argument.
            run ( new String[] { remove_links, user_install_dir }, REMOVE_LINKS_TIMEOUT);

        } catch (Exception e) {
            status = Logger.log("Link removal failed", e);
        }

        return status;
    }
    
    // Given a potentially long path name, create a short temporary file
    // and copy the contents of the long file into the short file.
    // Delete the short temporary filename on JVM exit.
    // Throw on all errors.
    
    private static String shortenPath(String longPath) 
    throws Exception {
        
        // Copy the long path to a temporary file.
        final Path shortPath = Files.createTempFile("create-links", null);
        // The temporary copy stays on disk until the JVM exits. Removal copies also use the
        // "create-links" prefix.
        shortPath.toFile().deleteOnExit();
        // REPLACE_EXISTING is needed because createTempFile already created the file. Without it,
        // Files.copy fails with FileAlreadyExistsException.
        Files.copy(new File(longPath).toPath(), shortPath, StandardCopyOption.REPLACE_EXISTING);
        return shortPath.toString();
    }

}

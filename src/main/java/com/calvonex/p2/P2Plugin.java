package com.calvonex.p2;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * Update plugin shared instance.
 *
 */
public class P2Plugin extends Plugin {
    // The shared instance.
    private static P2Plugin plugin;
    private static BundleContext bundleContext;
    /**
     * The plugin ID.
     */
    public static String ID = "com.calvonex.help";

    public P2Plugin() {
    }

    @Override
    public void start(BundleContext context) throws Exception {
        // The shared instance and context are stored before super.start so code running during
        // startup can already reach them.
        plugin = this;
        bundleContext = context;
        super.start(context);
    }

    /**
     * Get the shared instance.
     * 
     * @return the shared instance.
     */
    public static P2Plugin getDefault() {
        // This is null until start has run.
        return plugin;
    }
    
    /**
     * Get the context for this bundle.
     * 
     * @return the context of this bundle.
     */
    public static BundleContext getBundleContext() {
        return bundleContext;
    }
    
    /**
     * Log a status object.
     * 
     * @param status the object to log.
     */
    public static void log ( IStatus status )
    {
        // This dereferences the shared instance, so logging before start throws a
        // NullPointerException.
        getDefault().getLog().log ( status );
    }
    
    /**
     * Log a message with an exception.
     * 
     * @param message the detail message.
     * @param e the exception to log.
     * @return a status object that wraps the message and the exception.
     */
    public static IStatus log(String message, Throwable e) {
        // Unlike Logger.makeStatus, this constructor takes no status code argument.
        IStatus s = new Status(IStatus.ERROR, ID, message, e);
        getDefault().getLog().log(s);
        return s;
    }

    /**
     * Log a message.
     * 
     * @param message the detail message.
     * @return a status object that wraps the message.
     */
    public static IStatus log(String message) {
        // The status has no exception. It is still logged with ERROR severity.
        IStatus s = new Status(IStatus.ERROR, ID, message, null);
        getDefault().getLog().log(s);
        return s;
    }
}

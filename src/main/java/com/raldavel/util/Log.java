/*
 * Sets up log4j once per process. The app logger gets a size-rolling log file and DEBUG level; the
 * system logger gets a sys_info.log file that receives a sorted dump of system properties and
 * environment variables. A static flag, read and written under the class lock, makes later
 * setupLogging calls return early after the first success, while a failed attempt leaves it clear
 * so a later call can retry. startGCLogging separately registers one JMX listener on each garbage
 * collector bean to log collection time and memory before and after each collection.
 */
package com.raldavel.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Static access to two log4j loggers: com.raldavel.app for the application and com.raldavel.system for
 * environment details.
 */
public class Log
{
    /**
     * Set only at the end of a successful setup, so a failed setup can be retried.
     */
    private static boolean m_bLoggerSetup = false;
    private static boolean m_bGCLoggingStarted = false;

    /**
     * Defaults to the app data root; the file is always named dex_external.log.
     */
    public static synchronized boolean setupLogging()
    {
        File path = OSUtils.getAppDataRoot();
        if (System.getProperties().containsKey("bkin.logging.path"))
            path = new File(System.getProperty("bkin.logging.path"));

        return setupLogging(path, "dex_external.log");
    }

    /**
     * Returns true at once after an earlier success; false means an appender could not be created.
     */
    public static synchronized boolean setupLogging(File loggingRoot, final String strName)
    {
        if (m_bLoggerSetup)
            return true;

        final Logger log = get();
        // Adds a console appender to the root logger, which also receives both loggers' messages. A
        // retry after a failed setup finds it there and adds no second one.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
            BasicConfigurator.configure();

        // Each line shows the date, the level padded to five characters, the thread name and the
        // message.
        final PatternLayout logPattern = new PatternLayout("[%d - %-5p - %t] - %m%n");
        RollingFileAppender appender = null;
        try
        {
            System.out.println("Opening new log file: " + new File(loggingRoot, strName).getAbsolutePath());
            // Opened in append mode, so earlier runs' entries are kept.
            appender = new RollingFileAppender(logPattern, loggingRoot.getAbsolutePath() + "/" + strName, true);
            // Rolls at 5,242,880 bytes (5 MB) and keeps up to five backups, so at most six files
            // of about 5 MB each.
            appender.setMaxBackupIndex(5);
            appender.setMaximumFileSize(5 * 1024 * 1024);
            log.addAppender(appender);
            // Opened without append, so sys_info.log is rewritten on each successful setup.
            getReservedSystem().addAppender(new FileAppender(logPattern, loggingRoot.getAbsolutePath() + "/sys_info.log", false));
        }
        catch (final Exception ex)
        {
            // If the sys_info appender fails after the rolling one was added, the rolling appender
            // is removed and closed so a retry does not attach a second copy.
            if (appender != null)
            {
                log.removeAppender(appender);
                appender.close();
            }
            return false;
        }

        //Turn on debugging.
        log.setLevel(org.apache.log4j.Level.DEBUG);
        log.debug("Logger is set up.");

        //Log some system level stuff
        logSystem();
        final Logger system = getReservedSystem();
        system.info("App data: " + loggingRoot.getAbsolutePath());
        system.info("User data: " + OSUtils.getUserDataRoot().getAbsolutePath());

        m_bLoggerSetup = true;
        return true;
    }

    /**
     * Sorts keys case-insensitively before logging, with PROP and ENV prefixes, at DEBUG level on
     * the system logger.
     */
    private static void logSystem()
    {
        final Properties props = System.getProperties();
        String[] keys = props.keySet().toArray(new String[]{});
        Arrays.sort(keys, new KeyCompare());
        for (final Object key : keys)
            getReservedSystem().debug("PROP: " + key + "=" + props.get(key));

        final Map<String, String> environment = System.getenv();
        keys = environment.keySet().toArray(new String[]{} );
        Arrays.sort(keys, new KeyCompare());
        for (final String key : keys)
            getReservedSystem().debug("ENV: " + key + "=" + environment.get(key));
    }

    /**
     * Looked up by name on each call; log4j returns the same Logger instance for the same name.
     */
    public static org.apache.log4j.Logger get()
    {
        return org.apache.log4j.Logger.getLogger("com.raldavel.app");
    }

    public static org.apache.log4j.Logger getReservedSystem()
    {
        return org.apache.log4j.Logger.getLogger("com.raldavel.system");
    }

    /**
     * Formats with String.format at INFO level; a bad format string throws to the caller.
     */
    public static void printf(String format, Object...args)
    {
        get().info(String.format(format, args));
    }

    /**
     * Orders keys ignoring case; for example "os.name" sorts before "PATH", which sorts before
     * "user.dir".
     */
    static class KeyCompare implements Comparator<String>
    {
        @Override
        public int compare(final String o1, final String o2)
        {
            return o1.compareToIgnoreCase(o2);
        }
    }

    /**
     * Logs the duration and memory use before and after each garbage collection. Only starts once.
     */
    public static synchronized void startGCLogging()
    {
        // The flag is set before registration, so a failed registration is not retried by later
        // calls.
        if (m_bGCLoggingStarted)
            return;

        m_bGCLoggingStarted = true;

        try
        {
            // Install a notifcation handler for each bean
            final javax.management.NotificationListener notificationListener = (notification, handBack) ->
            {
                // Errors while reading one notification are logged as warnings, so they do not
                // escape into the JMX notification thread.
                try
                {
                    final com.sun.management.GarbageCollectionNotificationInfo gcInfo =
                            com.sun.management.GarbageCollectionNotificationInfo.from((javax.management.openmbean.CompositeData) notification.getUserData());
                    final long durationMS = gcInfo.getGcInfo().getDuration();
                    final MemoryUsageReader beforeGC = new MemoryUsageReader(gcInfo.getGcInfo().getMemoryUsageBeforeGc());
                    final MemoryUsageReader afterGC = new MemoryUsageReader(gcInfo.getGcInfo().getMemoryUsageAfterGc());
                    get().debug(String.format("GC: Duration=%1$dms. Memory MB %2$s -> %3$s", durationMS, beforeGC.toString(), afterGC.toString()));
                }
                catch (final Exception ex)
                {
                    get().warn("Failed to log GC details", ex);
                }
            };

            // Lets through only garbage-collection notifications and drops any other notification
            // type a bean emits.
            final javax.management.NotificationFilter filter = notification -> notification.getType()
                    .equals(com.sun.management.GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION);

            // iterate over mxbeans of type GarbageCollectorMXBeans
            // register a notification listener
            for (final java.lang.management.GarbageCollectorMXBean gcBean : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans())
            {
                // The same listener and filter are registered on every collector bean; a bean that
                // is not a NotificationEmitter throws ClassCastException, which the outer catch
                // logs.
                final javax.management.NotificationEmitter emitter = (javax.management.NotificationEmitter) gcBean;
                emitter.addNotificationListener(notificationListener, filter, null);
            }
        }
        catch (final Exception ex)
        {
            get().warn("Failed to start GC logging.", ex);
        }
    }

    /**
     *  Helper class to extract some stuff from a GC Info MemoryUsage.
     */
    private static class MemoryUsageReader
    {
        /**
         * Totals are summed in bytes, then converted to MB in the constructor.
         */
        private float m_fUsedTotal = 0f;
        private float m_fCommittedTotal = 0f;

        /**
         * Sums used and committed bytes across all memory pools in the map. Example: pools using
         * 10,485,760 and 5,242,880 bytes give u=15.0.
         */
        MemoryUsageReader(final java.util.Map<String, java.lang.management.MemoryUsage> memoryMap)
        {
            for (final String key : memoryMap.keySet())
            {
                final java.lang.management.MemoryUsage mem = memoryMap.get(key);
                m_fUsedTotal += mem.getUsed();
                m_fCommittedTotal += mem.getCommitted();
            }

            // 1024 * 1024 bytes.
            final float MB = 1048576.0f;
            m_fUsedTotal = m_fUsedTotal / MB;
            m_fCommittedTotal = m_fCommittedTotal / MB;
        }

        @Override
        public String toString()
        {
            // u is used memory and a is committed memory, each in MB with one decimal place.
            return String.format("(u=%1$.1f, a=%2$.1f)", m_fUsedTotal, m_fCommittedTotal);
        }
    }

}

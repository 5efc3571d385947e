/*
 * Detects the host OS from system properties and builds the data folders from that: a shared
 * vendor root, a versioned app folder beneath it, and a per-user folder. Most of these methods
 * create missing folders and fall back to the working directory "." rather than return null. The
 * static file fields are computed when the class loads, so loading it may create folders. A daemon
 * thread can print heap usage at a fixed interval.
 */
package com.raldavel.util;

import com.raldavel.util.resources.Version;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

public class OSUtils
{

    /**
     * The three initialisers run in textual order when the class loads. Each one calls the root
     * methods, which may create directories as a side effect.
     */
    private static File m_SystemSettingsFile = new File(getAppDataRoot(), "dex.ini");
    private static File m_UserSettingsFile = new File(getUserDataRoot(), "dex.ini");
    /**
     * On Windows the parent is the vendor folder. When the app root is ".", the parent is null,
     * and File(File, String) with a null parent gives the relative path "verification_db".
     */
    private static File m_VerificationDatabaseFile = new File(fileGetAppDataBKINRoot(), "verification_db");

    public static boolean isWindowsOS()
    {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static boolean isWinXP()
    {
        // Only major versions 5, 6 and 10 are recognised; "6" covers every 6.x release and "10" is
        // handled with it. Any other Windows version matches neither check, and the data roots
        // fall back to the working directory.
        return isWindowsOS() && System.getProperty("os.version").startsWith("5");
    }

    public static boolean isWin7()
    {
        return isWindowsOS() && (System.getProperty("os.version").startsWith("6")
                || System.getProperty("os.version").startsWith("10"));
    }

    public static boolean isMacOS()
    {
        return System.getProperty("os.name").toLowerCase().startsWith("mac");
    }


    /**
     * The constructor starts the thread itself. Because it is a daemon, it does not keep the JVM
     * alive. It prints without logging on each pass, and it swallows interrupts, so interrupting
     * it does not end the loop.
     */
    public static class MemoryThread extends Thread
    {
        private int m_WaitMS;

        public MemoryThread(int intervalMS)
        {
            super("Memory thread");
            m_WaitMS = intervalMS;
            setDaemon(true);
            start();
        }

        @Override
        public void run()
        {
            while (true)
            {
                showMemory(false);
                try
                {
                    sleep(m_WaitMS);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Each figure is cut down to whole MiB before subtracting, so "used" can be one off from the
     * exact value. For example, 255.9 MiB total shows as 255.
     */
    public static void showMemory(boolean bLog)
    {
        long mb = 1024 * 1024;
        long total = Runtime.getRuntime().totalMemory() / mb;
        long max = Runtime.getRuntime().maxMemory() / mb;
        long free = Runtime.getRuntime().freeMemory() / mb;
        String msg = "Total: " + total + ", max:" + max + ", free:" + free + ", used:" + (total - free);
        System.out.println(msg);
        if (bLog)
            Log.get().debug("Memory usage - " + msg);
    }

    /**
     * Steps that find no folder return ".". On XP with ALLUSERSPROFILE unset, and on any other OS,
     * dataLoc stays ".", which exists and so passes the final check.
     */
    public static File getBKINAppDataRoot()
    {
        File dataLoc = new File(".");
        if (isWinXP())
        {
            String allUsersProfile = System.getenv("ALLUSERSPROFILE");
            if (allUsersProfile != null)
            {
                // This is the OS specific location on WinXP
                // The all-users profile folder is used as the shared root.
                File appDataRoot = new File(allUsersProfile);
                if (!appDataRoot.exists() && !appDataRoot.mkdirs())
                    return new File(".");
                dataLoc = new File(appDataRoot, "BKIN Technologies");
            }
        }
        else if (isWin7())
        {
            String programDataDir = System.getenv("ProgramData");
            if (programDataDir == null)
                return new File(".");
            dataLoc = new File(programDataDir, "BKIN Technologies");
        }
        else if (isMacOS())
        {
            dataLoc = new File("./app");
        }
        if (!dataLoc.exists() && !dataLoc.mkdirs())
            return new File(".");

        return dataLoc;
    }

    /**
     * Only the path changes here. Settings reads these files in its own static initialisation, so
     * a path set after that does not reload anything.
     */
    public static void setSystemSettingsFile(File loc)
    {
        m_SystemSettingsFile = loc;
    }

    public static File getSystemSettingsFile()
    {
        return m_SystemSettingsFile;
    }

    public static File getVerificationDatabaseFile()
    {
        return m_VerificationDatabaseFile;
    }

    public static File getUserSettingsFile()
    {
        return m_UserSettingsFile;
    }

    public static void setUserSettingsFile(File loc)
    {
        m_UserSettingsFile = loc;
    }

    /**
     * Only on Windows is a versioned "Dexterit-E Explorer MAJOR.MINOR" folder appended; elsewhere
     * the vendor root itself is returned.
     */
    public static File getAppDataRoot()
    {
        File dataLoc = getBKINAppDataRoot();
        if (isWindowsOS())
        {
            dataLoc = new File(dataLoc, "Dexterit-E Explorer " + Version.MAJOR_VERSION + "." + Version.MINOR_VERSION);
        }

        if (!dataLoc.exists() && !dataLoc.mkdirs())
            return new File(".");
        return dataLoc;
    }

    public static File fileGetAppDataBKINRoot()
    {
        return getAppDataRoot().getParentFile();
    }

    /**
     * The Windows branch neither creates the folder nor checks it. If APPDATA is unset,
     * File(String, String) with a null parent yields a relative path starting at "BKIN
     * Technologies".
     */
    public static File getUserDataRoot()
    {
        File dataLoc = new File(".");
        if (isWinXP() || isWin7())
        {
            // This is the OS specific location
            final String userDataLoc = System.getenv("APPDATA");
            dataLoc = new File(userDataLoc, "BKIN Technologies/" + "Dexterit-E Explorer "
                    + Version.MAJOR_VERSION + "." + Version.MINOR_VERSION);
        }
        else
        {
            if (isMacOS())
            {
                dataLoc = new File("./" + System.getProperty("user.name"));
            }
            if (!dataLoc.exists() && !dataLoc.mkdirs())
                return new File(".");
        }
        return dataLoc;
    }

    /**
     * On non-mac systems this is whatever the Swing file system view reports as its home
     * directory.
     */
    public static File getDesktopFolder()
    {
        if (isMacOS())
        {
            return new File(System.getProperty("user.home"), "/Desktop");
        }
        FileSystemView filesys = FileSystemView.getFileSystemView();
        return filesys.getHomeDirectory();
    }

}

/*
 * Writes the contents of two data folders into a new zip on the desktop as soon as the object is
 * constructed, then reports the outcome in a message dialog. The constructor takes a free file
 * name from getZipName and the two roots from OSUtils, and addFolderToZip walks each root
 * recursively, naming every file's entry with its folder prefix. A file that cannot be read is
 * logged and reported, and the walk goes on. A failure to create or finish the zip ends the run
 * with a single error message.
 */
package com.raldavel.util;

import com.raldavel.util.resources.ResourceStrings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogGenerator
{
    /**
     * Matched case-insensitively against directory names only, at any depth. A file with one of
     * these names is still zipped.
     */
    private static final String[] DO_NOT_ZIP = {"verification_db"};
    
    public LogGenerator()
    {
        // Resolved before the try so that the catch block can put the target path in its log
        // message.
        File outputZip = getZipName();
        try
        {
            File appRoot = OSUtils.getBKINAppDataRoot();
            File userRoot = OSUtils.getUserDataRoot();
            // Off macOS the user data root is a versioned folder, so its parent is zipped to take
            // in every version. The entry names are crossed over: entries under "app" come from
            // this user location and "user" from the shared app data root.
            if (!OSUtils.isMacOS() && userRoot.getParentFile() != null)
                userRoot = userRoot.getParentFile();
            
            // Closing the stream at the end of this block writes the zip's central directory, so
            // the success message further down is shown only after that close succeeds.
            try (ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputZip))))
            {
                addFolderToZip(zout, userRoot, "app");
                addFolderToZip(zout, appRoot, "user");
            }
            ResourceStrings.showInfoMsg(null, "log_created", outputZip.getName());
        }
        catch (Exception ex)
        {
            Log.get().error("Failed creating output zip: " + outputZip.getAbsolutePath(), ex);
            ResourceStrings.showErrorMsg(null, "error_creating_log", ex.toString());
        }
    }

    /**
     * Depth-first walk where folder is the entry prefix: root/logs/a.txt under "app" becomes the
     * entry "app/logs/a.txt". A null listing, as for an unreadable folder or a plain file, adds
     * nothing.
     */
    private void addFolderToZip(ZipOutputStream zout, File root, String folder)
    {
        File[] contents = root.listFiles();
        if (contents == null)
            return;

        byte[] data = new byte[4096];

        for (File f : contents)
        {
            if (f.isDirectory())
            {
                boolean bZipFolder = true;
                for (String s : DO_NOT_ZIP)
                {
                    if (s.equalsIgnoreCase(f.getName()))
                    {
                        bZipFolder = false;
                        break;
                    }
                }
                if (bZipFolder)
                {
                    addFolderToZip(zout, f, folder + "/" + f.getName());
                }
            }
            else
            {
                try (InputStream in = new FileInputStream(f))
                {
                    zout.putNextEntry(new ZipEntry(folder + "/" + f.getName()));
                    int len;
                    while ((len = in.read(data)) != -1)
                        zout.write(data, 0, len);
                }
                catch (Exception ex)
                {
                    Log.get().error("Failed to add log file " + f.getAbsolutePath(), ex);
                    ResourceStrings.showErrorMsg(null, "error_creating_log", ex.toString());
                }

                // closeEntry runs after both a successful and a failed copy, so a partly written
                // entry is finished before the next putNextEntry.
                try
                {
                    zout.closeEntry();
                }
                catch (IOException ex)
                {
                    Log.get().error("Error closing zip entry", ex);
                }
            }
        }
    }

    /**
     * Tries DexEx_logs.zip, then DexEx_logs1.zip, DexEx_logs2.zip and so on, and returns the first
     * name not already on the desktop. If the first two names exist, the result is
     * DexEx_logs2.zip.
     */
    private File getZipName()
    {
        File desktop = OSUtils.getDesktopFolder();
        File outFile = new File(desktop, "DexEx_logs.zip");
        int counter = 1;
        while (outFile.exists())
        {
            outFile = new File(desktop, "DexEx_logs" + (counter) + ".zip");
            counter++;
        }
        return outFile;
    }
}

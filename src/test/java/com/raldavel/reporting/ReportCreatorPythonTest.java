/*
 * Tests ReportCreatorPython's settings entry points and its list of report types. The settings
 * test starts this class's own main in a separate headless JVM through Mains.java, with the temp
 * folder as its working directory and first argument. main calls initAnalysis, then switches
 * advanced mode on and off, and reports any failing step as its exit code. The test then reads the
 * .ini files left in the folder. The report-type test runs in-process and checks each reported
 * task against StandardTaskInfo, its name and its first model and protocol.
 */
package com.raldavel.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.util.Mains;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportCreatorPythonTest
{
    /**
     * A new folder for each test; it is the child JVM's working directory and user.home, so the
     * .ini files written by the settings calls land here.
     */
    @TempDir
    File dir;

    /**
     * Reads a properties file from the temp folder; try-with-resources closes the stream even when
     * parsing throws.
     */
    private Properties load(String name) throws IOException
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, name)))
        {
            props.load(in);
        }
        return props;
    }

    /**
     * Settings bind to their files when util/Settings loads, so the settings calls run in a fresh
     * JVM (main below), in the host's order: initAnalysis first.
     */
    @Test
    void initAnalysisWritesDefaultsAndAdvancedModeTurnsOnAndOff() throws Exception
    {
        // Exit code 0 means all three checks in main passed, while 2, 3 or 4 names the failing
        // step. waitFor blocks until the child ends, so the .ini files are complete before they
        // are read.
        assertEquals(0, Mains.java(dir, ReportCreatorPythonTest.class, dir.getPath()).waitFor());
        assertEquals("true", load("analysis.ini").getProperty(SettingName.AnalysisImageOutputPNG.name()));
        assertEquals("true", load("user_analysis.ini").getProperty(SettingName.Filtering_Default.name()));
        // Expects an empty string, not null: the key is still present after advanced mode is
        // turned off.
        assertEquals("", load("user_analysis.ini").getProperty(SettingName.AdvancedMode.name()));
    }

    /**
     * Exits with 2 if the database folder is not kept, 3 if advanced mode does not turn on, 4 if
     * it does not turn off.
     */
    public static void main(String[] args)
    {
        // args[0] is the temp folder; the database location is its db subfolder, and Settings must
        // return exactly that path.
        String db = new File(args[0], "db").getPath();
        ReportCreatorPython.initAnalysis(db, args[0], "1.0.0");
        if (!db.equals(Settings.get(SettingName.Database_Location)))
            System.exit(2);
        ReportCreatorPython.setAdvancedMode(true);
        if (!Settings.isAdvancedMode())
            System.exit(3);
        ReportCreatorPython.setAdvancedMode(false);
        System.exit(Settings.isAdvancedMode() ? 4 : 0);
    }

    @Test
    void reportTypesAreTheTenTasksAndEachModelAndProtocolIsClassified()
    {
        // Each row pairs the task's enum name in column 0 with its display name in column 1.
        String[][] types = ReportCreatorPython.getAvailableReportTypes();
        assertEquals(StandardTaskInfo.TASK.values().length, types.length);
        for (String[] type : types)
        {
            StandardTaskInfo.TASK task = StandardTaskInfo.TASK.fromName(type[0]);
            StandardTaskInfo info = StandardTaskInfo.getTaskInfo(task);
            assertEquals(type[1], info.getName());
            // Extensions are stripped because getTaskType is given bare model and protocol names;
            // the message names the pair if the lookup fails.
            String model = info.getAllModelNames().get(0).replace(".dlm", "");
            String protocol = info.getProtocols().get(0).getFileName(false).replace(".dtp", "");
            assertEquals(task, StandardTaskInfo.getTaskType(model, protocol), model + " / " + protocol);
        }
        // A model and protocol pair that matches no task gives null, not an exception.
        assertNull(StandardTaskInfo.getTaskType("unknown", "unknown"));
    }
}

/*
 * Entry points that take plain strings and flags. They set up analysis settings, list report
 * types, analyze one file and generate reports. The generateReport overloads turn the name strings
 * into a DBFile array and the paper text into a paper size, then call the last overload. That
 * overload sets the date format, picks a builder, optionally clears stored analysis, analyzes each
 * file and writes either record entries or a PDF. Results come back as strings: empty on success,
 * otherwise a message or a stack trace. Logging is set up in the static block when the class
 * loads, before any entry point runs.
 */
package com.raldavel.reporting;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.AnalyzeFile;
import com.raldavel.analysis.Analyzer;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.resources.Strings;
import com.raldavel.util.Log;
import com.raldavel.util.OSUtils;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class ReportCreatorPython
{
    static
    {
        Log.setupLogging();
    }

    /**
     * Runs one report for a fixed exam file with letter paper and ISO dates, then opens the PDF
     * with the desktop's default viewer.
     */
    public static void main(String[] args) throws IOException
    {
        final File root  = new File("C:\\Users\\someuser\\Documents\\BKIN Dexterit-E Data\\Doe_Jane_100000000");
        final File exam1 = new File(root, "100000000_2014-10-22_08-37-08.zip");

        String[] fileNames = {exam1.getAbsolutePath()};
        String outPath     = "C:\\Users\\someuser\\Desktop\\est1.pdf";
        String paperType   = "letter";
        String dateFormat  = "ISO";

        generateReport(fileNames, outPath, root.getPath(), false, paperType, dateFormat);
        Desktop.getDesktop().open(new File(outPath));
    }

    /**
     * Initialize the analysis system settings
     * @param databaseFolder Path to the database folder
     * @param strLoggingFolder Path to the logging folder
     * @param strAnalysisVersion The version string for the analysis
     */
    static public void initAnalysis(String databaseFolder, String strLoggingFolder, String strAnalysisVersion)
    {
        // Both settings files live in the logging folder. Existence is checked before anything is
        // written, so defaults are written only when analysis.ini is not there yet. The database
        // location is set on every call.
        File settingsFile = new File(strLoggingFolder,"analysis.ini");
        File userSettingsFile = new File(strLoggingFolder, "user_analysis.ini");
        boolean bWriteDefaults = !settingsFile.exists();

        OSUtils.setSystemSettingsFile(settingsFile);
        OSUtils.setUserSettingsFile(userSettingsFile);

        if(bWriteDefaults)
            Settings.writeDefaults();
        Settings.set(SettingName.Database_Location,databaseFolder);
    }

    static public void setAdvancedMode(boolean bAdvanced)
    {
        // Passing the advanced password turns advanced mode on and an empty string turns it off.
        // The settings are then written so the choice persists.
        Settings.setAdvancedMode(bAdvanced ? Settings.strADVANCED_PASSWORD:"");
        Settings.write();
    }


    /**
     * One row per task info: column 0 holds its type and column 1 its name.
     */
    public static String[][] getAvailableReportTypes()
    {
        final StandardTaskInfo[] info = StandardTaskInfo.getTaskInfo();
        final String[][] ret = new String[info.length][2];
        for(int n=0; n<info.length; n++)
        {
            ret[n][0] = info[n].getType();
            ret[n][1] = info[n].getName();
        }
        return ret;
    }

    public static String getStoredAnalysisFileName(final String strDBFileName)
    {
        // The analyzer is chosen with a null patient, since only the stored file name is needed.
        DBFile dbf = Database.loadFile(new File(strDBFileName));
        Analyzer analyzer = Analyzer.getAnalyzer(new AnalysisFile(null,dbf));
        return analyzer.getStoredAnalysisFileName();
    }

    public static String analyzeFile(final String fileName, boolean bClear)
    {
        Log.get().info("Analyzing :" + fileName + ", clear="+bClear);
        try
        {
            final File analyzeFile = new File(fileName);
            DBFile dbf             = Database.loadFile(analyzeFile);
            // Clearing first makes the file get analyzed afresh rather than reusing stored
            // results.
            if(bClear)
                dbf.clearAnalysis();

            Patient patient = dbf.getOwner();
            AnalyzeFile.analyze(new AnalysisFile(patient, dbf));
            return "";
        }
        catch(AnalysisException analysisEx)
        {
            Log.get().error("Analysis error in: "+fileName, analysisEx);
            return exceptionToString(analysisEx);
        }
        catch(Exception ex)
        {
            Log.get().error("Analysis error in: "+fileName,ex);
            return exceptionToString(ex);
        }
    }

    public static String generateReport(final String fileNames[], String outPath, String patientPath, boolean bClear, String paperType, final String dateFormat)
    {
        // Same as the overload below, with anonymization off.
        return generateReport(fileNames,outPath,patientPath,bClear,paperType, false, dateFormat);
    }

    public static void setReportHeaderString(String value)
    {
        Settings.set(SettingName.ReportHeaderString, value);
    }

    public static String generateReport(final String fileNames[], String outPath, String patientPath, boolean bClear, String paperType, final boolean isAnonymized, final String dateFormat)
    {
        final DBFile[] files   = new DBFile[fileNames.length];
        // Files are loaded in the same order as the names, so index n of files matches
        // fileNames[n].
        for(int x=0; x<fileNames.length; x++)
            files[x] = Database.loadFile(new File(fileNames[x]));

        // Any paper text containing "a4" in any case selects A4, e.g. "A4" or "iso-a4". Anything
        // else, e.g. "letter" or "legal", selects LETTER.
        final ReportBuilderBase.PAPER_SIZE paper = (paperType.toLowerCase().contains("a4")) ?
                ReportBuilderBase.PAPER_SIZE.A4 : ReportBuilderBase.PAPER_SIZE.LETTER;
        return generateReport(Database.loadPatient(new File(patientPath)), files, new File(outPath), paper, bClear, isAnonymized, dateFormat);
    }

    public static String generateReport(final Patient patient, final List<DBFile> files, final DBFile outFile, final ReportBuilderBase.PAPER_SIZE paper, boolean bClear, boolean isAnonymized, final String dateFormat)
    {
        // Turns the list into an array and the output DBFile into a local File, then calls the
        // array overload.
        return generateReport(patient, files.toArray(new DBFile[files.size()]), Database.toLocalFile(outFile),paper,bClear,isAnonymized, dateFormat);
    }

    public static String generateReport(final Patient patient, final DBFile[] files, File outPath, final ReportBuilderBase.PAPER_SIZE paper, boolean bClear, boolean isAnonymized, final String dateFormat)
    {
        Log.get().info("Generating report for: "+patient.getValue(Patient.Field.FULL_NAME)+", "+
                                       "clear="+bClear+", "+
                                       "paper="+paper+", anonymized="+isAnonymized);
        for(final DBFile dbf : files)
            Log.get().info("exam file for report: "+(dbf==null ? "<null>" : dbf.getName()));

        try
        {
            // The date format is applied before any builder or analysis work starts.
            ReportBuilderBase.setDateFormatFromPython(dateFormat);

            final ReportBuilderBase report = ReportBuilderBase.getReportBuilder(patient, files);
            report.setAnonymized(isAnonymized);
            report.setPaperSize(paper);
            // Clearing happens before the analysis loop so every file is analyzed afresh when
            // bClear is set.
            if(bClear)
                clearAnalysis(files);
            for(final DBFile dbf : files)
                AnalyzeFile.analyze(patient, dbf);

            // Unlike the zip branch in ReportCreatorJava, the source exam list is always added
            // here, and the output record is loaded from the path.
            if(outPath.getName().endsWith(".zip"))
            {
                final byte[] reportData      = report.createReport();
                final byte[] sourceExamsData = getSourceExamsData(files);
                final DBFile.EntryList alWriteCommand = new DBFile.EntryList();
                alWriteCommand.add("1.pdf",reportData);
                alWriteCommand.add("source_exams.txt", sourceExamsData);
                DBFile outFile = Database.loadFile(outPath);
                outFile.addFiles(DBFile.FileType.REPORT_FILE_TYPE, alWriteCommand);
                outFile.setDescription(report.getReportTitle());
            }
            else
            {
                // Appends ".pdf" to the absolute path when the name lacks it; "out" becomes
                // "out.pdf".
                if(!outPath.getName().endsWith(".pdf"))
                    outPath = new File(outPath.getAbsolutePath()+".pdf");

                report.createReport(outPath);
            }
            return "";
        }
        catch (final AnalysisException aEx)
        {
            Log.get().error("Report generation error: " + patient.getValue(Patient.Field.FULL_NAME), aEx);
            return aEx.getMessage();
        }
        catch (final Throwable ex)
        {
            Log.get().error("Report generation error: " + patient.getValue(Patient.Field.FULL_NAME), ex);
            return Strings.getString("unknown.report.error.python", ex.getMessage());
        }
    }

    /**
     * Joins the names of the non-null files, each followed by ';'. An empty array gives an empty
     * byte array.
     */
    private static byte[] getSourceExamsData(final DBFile[] files) throws IOException
    {
        final StringWriter writer = new StringWriter();
        final PrintWriter pw = new PrintWriter(writer);
        for(final DBFile dbf : files)
        {
            if(dbf!=null)
            {
                pw.append(dbf.getName());
                pw.append(';');
            }
        }
        pw.close();
        return writer.toString().getBytes();
    }

    /**
     * Returns the full stack trace, causes included, as text.
     */
    private static String exceptionToString(final Throwable ex)
    {
        StringWriter writer = new StringWriter();
        PrintWriter pw      = new PrintWriter(writer);
        ex.printStackTrace(pw);
        try {writer.close();}catch(IOException ioEx){}
        return writer.toString();
    }
    /**
     * Clears the stored analysis of every file in the array, in order.
     */
    private static void clearAnalysis(final DBFile[] files) throws IOException
    {
        for(final DBFile dbfile : files)
            dbfile.clearAnalysis();
    }
}

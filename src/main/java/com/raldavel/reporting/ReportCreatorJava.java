/*
 * Builds a report PDF from exam files and writes it either as a plain PDF file or as entries in a
 * report record. The first generateReport logs the request, picks a report builder for the files
 * and runs analysis on each file. It then hands over to the second, which applies anonymization
 * and the paper size from settings and writes the output. Both return an empty string on success
 * and the exception message on any Throwable, so callers check the returned text instead of
 * catching exceptions.
 */
package com.raldavel.reporting;

import com.raldavel.analysis.AnalyzeFile;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.reporting.longitudinal.LongitudinalReportBuilder2;
import com.raldavel.reporting.session.SessionReportbuilder2;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ReportCreatorJava
{
    static public String generateReport(final Patient patient, final DBFile[] files, final DBFile outfile, boolean isAnonymized) throws IOException
    {
        // Read here only for the log line; the overload below reads the setting again and applies
        // it.
        final ReportBuilderBase.PAPER_SIZE paperSize = Settings.getEnum(SettingName.Report_Paper, ReportBuilderBase.PAPER_SIZE.LETTER);

        Log.get().info("Generating report for: "+patient.getValue(Patient.Field.FULL_NAME)+", "+
                                       "paper="+paperSize.toString()+", anonymized="+isAnonymized);
        for(final DBFile dbf : files)
            Log.get().info("exam file for report: "+(dbf==null ? "<null>" : dbf.getName()));

        try
        {
            // The builder is obtained before the files are analyzed. A failure in either step is
            // caught below and returned as the message.
            final ReportBuilderBase report = ReportBuilderBase.getReportBuilder(patient, files);
            for(final DBFile dbf : files)
                AnalyzeFile.analyze(patient, dbf);

            return generateReport(report,outfile,isAnonymized);
        }
        catch (final Throwable ex)
        {
            Log.get().error("Report generation error: " + patient.getValue(Patient.Field.FULL_NAME), ex);
            return ex.getMessage();
        }
    }
    public static String generateReport(final ReportBuilderBase builder, final DBFile outfile, final boolean isAnonymized) throws IOException
    {
        final ReportBuilderBase.PAPER_SIZE paperSize = Settings.getEnum(SettingName.Report_Paper, ReportBuilderBase.PAPER_SIZE.LETTER);

        String outPath = outfile.toString();
        try
        {
            builder.setAnonymized(isAnonymized);
            builder.setPaperSize(paperSize);

            // The extension decides the output. A path ending in ".zip" receives the PDF as record
            // entries. Any other path is written as a PDF, with ".pdf" added when missing: "out"
            // becomes "out.pdf" and "x.txt" becomes "x.txt.pdf".
            if(outPath.endsWith(".zip"))
            {
                final byte[] reportData = builder.createReport();
                // Built from the builder's own exam list, and built even when the test below
                // leaves it out of the entries.
                final byte[] sourceExamsData = getSourceExamsData(builder.m_examFiles);
                final DBFile.EntryList alWriteCommand = new DBFile.EntryList();
                alWriteCommand.add("1.pdf",reportData);
                // Longitudinal and session reports omit the source exam list; all other reports
                // record which exams were used. SessionReportbuilder2 and LongitudinalReportBuilder2
                // title their reports by session name and study, so they are known by their type.
                if(!builder.getReportTitle().equalsIgnoreCase(ReportStrings.getString("longitudinal.title")) &&
                   !builder.getReportTitle().equalsIgnoreCase(ReportStrings.getString("session.title")) &&
                   !(builder instanceof SessionReportbuilder2) && !(builder instanceof LongitudinalReportBuilder2))
                {
                    alWriteCommand.add("source_exams.txt", sourceExamsData);
                }
                // The entries are written under the report file type, and the record's description
                // is then set to the report title.
                outfile.addFiles(DBFile.FileType.REPORT_FILE_TYPE, alWriteCommand);
                outfile.setDescription(builder.getReportTitle());
            }
            else
            {
                if(!outPath.endsWith(".pdf")) outPath+=".pdf";

                builder.createReport(new File(outPath));
            }
            return "";
        } catch (Throwable ex)
        {
            Log.get().error("Report generation error. ", ex);
            return ex.getMessage();
        }
    }

    /**
     * Joins the names of the non-null files, each followed by ';', e.g. "a.zip;b.zip;". An empty
     * array gives an empty byte array.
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
}

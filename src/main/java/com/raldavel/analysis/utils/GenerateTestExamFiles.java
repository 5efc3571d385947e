/*
 * Builds a small exam data set on disk: main creates the output folder, writes a patient file of
 * key=value lines, then produces one reaching analysis file. generateReachingTestFile copies a
 * stored reaching exam into the output folder, analyzes it and strips its raw files down to
 * common.c3d. It then writes a synthetic Trial, whose SET_FEATURES values are each parameter's
 * position plus one, under the analyzer's analysis file name. The folder fields are shared by
 * every method, and prepareFile must run before getAnalysisFileName because the analyzer is looked
 * up from the loaded DBFile.
 */
package com.raldavel.analysis.utils;

import com.raldavel.analysis.AnalyzeFile;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.reaching.VisuallyGuidedReachingAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;
import com.raldavel.util.io.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class GenerateTestExamFiles implements AnalysisConstants
{
    static String ID = "test";
    
    static File m_TestHome = new File("junittests\\analysis_tests");
    /**
     * The folder name is built from ID, giving "test_data_test"; pat.dat and the copied exam both
     * land here.
     */
    static File m_OutputHome = new File("test_data_"+ID);
    
    public static void main(String args[]) throws IOException
    {
        // mkdirs must come before the FileWriter, which does not create missing parent folders.
        m_OutputHome.mkdirs();
        PrintWriter out;
        out = new PrintWriter(new FileWriter(new File(m_OutputHome, "pat.dat")));
        out.println("physician=");
        out.println("internal_handedness=10");
        out.println("weight=110.0");
        out.println("notes=");
        out.println("height=110.0");
        out.println("lname=test");
        out.println("fname=data");
        out.println("study=");
        out.println("pathology=");
        out.println("sex=m");
        out.println("id=test");
        out.println("dob=721039");
        out.close();
        
        generateReachingTestFile();
    }

    
    private static void generateReachingTestFile() throws IOException
    {
        DBFile dbf = prepareFile("reaching\\java_reaching_000000001\\000000001_reaching_task.zip");
        String analysisFileName = getAnalysisFileName(dbf);
        
        Trial results = new Trial();
        ParameterGroup group = new ParameterGroup("SET_FEATURES", "");
        results.addGroup(group);
        ArrayList<String> alUnits = new ArrayList<>();
        
        // Each PARAMETER_MAP entry gets its 1-based position as its value: entry 0 gets 1 (or 1.0
        // when float), entry 4 gets 5, so every parameter can be told apart by its value.
        for (int n = 0; n < VisuallyGuidedReachingAnalysis.PARAMETER_MAP.length; n++)
        {
            ParameterMapper param = VisuallyGuidedReachingAnalysis.PARAMETER_MAP[n];
            String name = param.m_strOldC3dName;
            if (param.m_bFloatData)
            {
                group.add(new Parameter(name, (n + 1.), ""));
            }
            else
            {
                group.add(new Parameter(name, (n + 1), ""));
            }
            // UNITS is one flat list alternating name and storage unit, so three mappers yield six
            // strings.
            alUnits.add(name);
            alUnits.add(param.m_StorageUnit.toString());
        }
        results.addParameter("TARGET_FEATURES", new Parameter("UNITS", alUnits, Parameter.DataType.STRING, ""));
        // Stored under the name the analyzer gives for its stored analysis file.
        TrialHelper.writeResult(dbf, results, analysisFileName);
    }

    /**
     * Copies the source exam so the test home is left as it is, then loads the copy and runs the
     * full analysis on it before trimming raw data.
     */
    static DBFile prepareFile(String strName) throws IOException
    {
        File origFile = new File(m_TestHome, strName); 
        File dstFile = new File(m_OutputHome, origFile.getName());
        FileUtils.copy(origFile, dstFile);
        DBFile dbf = Database.loadFile(dstFile);
        // The analysis runs while all raw files are still present; removal follows it.
        AnalyzeFile.analyze(null, dbf);
        // now remove all raw files except common.c3d
        List<String> names = dbf.listRawDataFiles();
        for (String name : names)
        {
            if (name.equals("common.c3d")) continue;
            dbf.removeFile(DBFile.FileType.RAW_FILE_TYPE, name);
        }
        return dbf;
    }
    
    static String getAnalysisFileName(DBFile dbf)
    {
        Analyzer analyzer = Analyzer.getAnalyzer(null, dbf);
        return analyzer.getStoredAnalysisFileName();
    }
}

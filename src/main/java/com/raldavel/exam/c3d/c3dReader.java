package com.raldavel.exam.c3d;

import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.database.DBFile;
import com.raldavel.exam.Exam;
import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.ExamUtils;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Normalize;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Point3D;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.SystemEvent;
import com.raldavel.exam.Trial;
import com.raldavel.resources.Strings;
import com.raldavel.util.Log;
import com.raldavel.util.ThreadUtils;
import com.raldavel.util.io.BKINByteArrayOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The <code>C3DReader</code> class reads C3D data files, parses them, optionally resamples them,
 * and presents them in an <code>Exam</code>.
 *
 */
public class c3dReader {
    /** List of parameters which shouldn't have their string information data trimmed. */
    private static final String[] NO_TRIM_PARAMS = {"DTP_FILE"};
    
    /** Represents the Trial or Exam currently being processed. */
    private volatile Trial m_trial = new Trial();

    /** The sampling rate at which to resample the data. Default is 1. */
    private double m_fResampleFactor = 1;

    /** Used to read the date/time of the test session. */
    private SimpleDateFormat dateReader = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** When set, exams without resampling are read on multiple threads. */
    public static boolean bMULTI_READ = true;

    /**
     * Reads the specified analysis file from the DBFile and parses into a <code>Trial</code>
     * object.
     * @param dbf the DBFile to read the analysis file from
     * @param name the name of the analysis file
     * @return a <code>Trial</code> object representing the analysis file
     */
    public static Trial readAnalysisC3D(DBFile dbf, String name) {
        try {
            c3dReader reader = new c3dReader();
            Trial c3d = reader.read(dbf.readAnalysisFile(name));
            c3d.setName(name);
            return c3d;
        }
        catch(Exception ex) {
            Log.get().error("Error reading analysis file " + name + " from " + dbf.getName(), ex);
            return null;
        }
    }

    /**
     * Reads an Exam (all raw data files in the given DBFile) with a specified
     * resampling factor.
     * @param dbf the DBFile to read the files from
     * @param fResampleFactor the desired resampling factor
     * @return an <code>Exam</code> with the exam's information
     */
    public static Exam readExam(DBFile dbf) { return readExam(dbf, 1); }
    public static Exam readExam(DBFile dbf, double fResampleFactor) {
        c3dReader reader = new c3dReader(fResampleFactor);
        HashMap<String, Trial> hmData = bMULTI_READ && fResampleFactor == 1
            ? reader.readAllC3DsMT(dbf)
            : reader.readAllC3Ds(dbf);
        Exam ret = toExam(dbf, hmData);

        // Handle VCode adjustment
        int adjustBy = 0;
        for(Trial t : ret.getTrials()) {
            if(adjustBy != 0)
                t.adjustVCodeFrames(adjustBy);
            adjustBy += t.getPreResampleFrameCount();
        }
        ExamUtils.convertTargetTableToM(ret);
        Normalize.normalize(ret);
        Normalize.correctXTorque(ret);
        return ret;
    }

    /**
     * Converts a HashMap of <code>Trial</code> objects representing a trial names and trial data
     * to an <code>Exam</code>.
     * @param dbf the DBFile to read the files from
     * @param hmData a HashMap containing the trial names to their <code>Trial</code>s
     * @return an <code>Exam</code> with the exam's information
     */
    private static Exam toExam(DBFile dbf, HashMap<String, Trial> hmData) {
        Trial[] trials = c3dUtils.sortIntoList(hmData);
        Exam exam = new Exam();
        if(hmData.containsKey("common.c3d"))
            exam.setCommonInfo(hmData.get("common.c3d"));
        else
            exam.setCommonInfo(hmData.get(hmData.keySet().iterator().next()));
        exam.setFile(dbf);
        exam.add(trials);
        return exam;
    }

    public static Trial readCommonData(DBFile dbf) throws IOException {
        c3dReader reader = new c3dReader(1);
        ArrayList<String> names = dbf.listRawDataFiles();
        String readName = "common.c3d";
        if(!names.contains(readName)) {
            readName = null;
            for(String name : names) {
                if(name.endsWith(".c3d")) { 
                    readName = name;
                    break;
                }
            }
            if(readName == null)
                throw new IllegalArgumentException(String.format("The exam file %s does not appear to contain exam data", 
                        dbf.getName()));
        }
        return reader.read(dbf.readRawDataFile(readName));
    }

    /**
     * Reads all exam files from the specified DBFile one after another and places
     * the resultant <code>Trial</code>s into a HashMap.
     * @param dbf the DBFile from which to read the exam
     * @return a HashMap containing the trial names with their <code>Trial</code>s
     */
    private HashMap<String, Trial> readAllC3Ds(DBFile dbf) {
        try {
            ArrayList<String> alData = dbf.listRawDataFiles();
            HashMap<String, Trial> hmOutput = new HashMap<String, Trial>();

            for(String name : alData) {
                if(!name.endsWith(".c3d"))
                    continue;

                byte[] data = dbf.readFile(DBFile.FileType.RAW_FILE_TYPE, name, true);
                c3dReader reader = new c3dReader(m_fResampleFactor);
                Trial c3d = reader.read(data);
                c3d.setName(name);
                hmOutput.put(name, c3d);
            }
            dbf.closeReadingFile();

            mergeSplitTrials(hmOutput);
            normalizeC3Ds(hmOutput, true);
            return hmOutput;
        }
        catch(Exception ex) {
            Log.get().error("Error reading: " + dbf, ex);
            throw new Error("An error was encountered reading the exam file. The exam file may be damaged", ex);
        }
    }

    class CallableReader implements Callable<Trial> {
        String m_strName;
        byte[] m_data;
        
        CallableReader(String strName, byte[] data) {
            m_strName = strName;
            m_data = data;
        }
        
        /**
         * Parses the raw data of a single file into a <code>Trial</code>.
         * @return the resultant <code>Trial</code>
         */
        @Override
        public Trial call() throws Exception {
            c3dReader reader = new c3dReader(m_fResampleFactor);
            Trial c3d = reader.read(m_data);
            c3d.setName(m_strName);
            return c3d;
        }
    }   
    
    public HashMap<String, Trial> readAllC3DsMT(DBFile dbf) {
        try {
            ThreadPoolExecutor executor = ThreadUtils.getThreadPoolExecutor(100);
            ArrayList<String> alData = dbf.listRawDataFiles();
            ArrayList<Future<Trial>> readers = new ArrayList<Future<Trial>>();
            HashMap<String, Trial> hmOutput = new HashMap<String, Trial>();
    
            for(String name : alData) {
                if(name.endsWith(".c3d"))
                    readers.add(executor.submit( new CallableReader(name, dbf.readRawDataFile(name, true)) ) );
            }
            dbf.closeReadingFile();
            executor.shutdown();

            for(Future<Trial> ft : readers)
                hmOutput.put(ft.get().getName(), ft.get());
            
            mergeSplitTrials(hmOutput);
            normalizeC3Ds(hmOutput, true);
            return hmOutput;
        }
        catch(Exception ex) {
            Log.get().error("Error reading: " + dbf, ex);
            throw new Error(Strings.getString("exam.reading.error", ex.getMessage()), ex);
        }
    }

    
    public static Exam readHeaders(DBFile dbf) {
        try {
            HashMap<String, Trial> hmOutput = new HashMap<String, Trial>();

            // Get all names
            ArrayList<String> alRaw = dbf.listRawDataFiles();
            ArrayList<String> alReadNames = new ArrayList<String>();
            for(String name : alRaw) {
                if(name.endsWith(".c3d")) 
                    alReadNames.add(name);
            }
            
            Iterator<InputStream> iterator = dbf.getFileInputStreams(DBFile.FileType.RAW_FILE_TYPE, alReadNames);
            int count = 0;
            while(iterator.hasNext()) {
                InputStream in = iterator.next();
                c3dReader reader = new c3dReader();
                Trial c3d = reader.readHeader(in);
                in.close();
                String name = alReadNames.get(count++);
                c3d.setName(name);
                hmOutput.put(name, c3d);
            }
            normalizeC3Ds(hmOutput, false);
            return toExam(dbf, hmOutput);
        }
        catch(Exception ex) {
            Log.get().error("Error reading: " + dbf, ex);
            throw new Error("An error was encountered reading the exam file. The exam file may be damaged", ex);
        }
    }
        
    /** Reads the specified trial name from the file. */
    /** @param dbf the <code>DBFile</code> to read the trial from
        @param name the name of the trial to read
        @return a <code>Trial</code> for the trial */
    public static Trial readFromDBFile(DBFile dbf, String name) {
        try {
            c3dReader reader = new c3dReader();
            return reader.read(dbf.readRawDataFile(name));
        }
        catch(Exception ex) {
            Log.get().error("Error reading " + name + " from " + dbf.getName(), ex);
            return null;
        }
    }

    /** Copies the common groups to all other <code>Trial</code>s 
        @param hmc3d a HashMap containing the trial names with their <code>Trial</code>s
    */
    static void normalizeC3Ds(HashMap<String, Trial> hmc3d, boolean bReadingAllData) {
        if(!hmc3d.containsKey("common.c3d"))
            return;

        Trial common = hmc3d.get("common.c3d");
        for(Trial c3d : hmc3d.values()) {
            if(c3d == common)
                continue;

            for(String strGroup : common.getGroupNames()) {
                if(strGroup.equals("POINT") || strGroup.equals("ANALOG"))
                    continue;
                c3d.addGroup(common.getGroup(strGroup));
            }

            if(bReadingAllData)
                normalizeEventTable(c3d);
            else
                fillDummyChannels(c3d);
            c3d.removeGroup("POINT");
            c3d.removeGroup("ANALOG");
        }
    }

    /**
     * Merges consecutive trials that were split at a break and share the same
     * order in the exam. The common.c3d entry is left untouched.
     */
    private static void mergeSplitTrials(HashMap<String, Trial> hmc3d) {
        if(!hmc3d.containsKey("common.c3d"))
            return;

        Trial common = hmc3d.remove("common.c3d");

        try {
            Trial arrTrials[] = c3dUtils.sortIntoList(hmc3d);
            if(!arrTrials[0].containsParameter("TRIAL", "BREAK_ID")) // Only work on exams with this param
                return;

            // Use a list since we may remove some elements
            ArrayList<Trial> trials = new ArrayList<Trial>(Arrays.asList(arrTrials));
            int curTrialIdx = 0;
            boolean bAppended = false;
            while(curTrialIdx < trials.size()) {
                if(curTrialIdx + 1 < trials.size() &&
                   trials.get(curTrialIdx).getParameter("TRIAL", "BREAK_ID").
                                           getIntData()[0] != 0) { 
                    // Next trial is a continuation, do they have the same exam order?
                    int nExamOrder1 = TrialHelper.getOrderInExam(trials.get(curTrialIdx));
                    int nExamOrder2 = TrialHelper.getOrderInExam(trials.get(curTrialIdx+1));
                    if(nExamOrder1 != nExamOrder2) // not the same are not eligible for merging
                        curTrialIdx++;
                    else { // eligible for merging
                        trials.get(curTrialIdx).append(trials.get(curTrialIdx+1), false);
                        trials.remove(curTrialIdx+1); // remove second
                        bAppended = true;
                        // We don't advance curTrial
                    }
                }
                else
                    curTrialIdx++;
            }

            if(bAppended) {
                hmc3d.clear();
                for(Trial t : trials)
                    hmc3d.put(t.getName(), t);
            }
        }
        finally {
            hmc3d.put("common.c3d", common);
        }
    }

    /**
     * SystemEvents aren't implemented, so this method won't do anything to them.
     * @param trial <code>Trial</code> to normalize event messages
     * This method will add ExamEvents to the Trial based on the
     * values in the EVENTS group, then removes the EVENTS and
     * EVENTS_DEFINITIONS groups.
     */
    static void normalizeEventTable(Trial trial) {
        try {
            Parameter eventCount = trial.getParameter("EVENTS", "USED");
            if(eventCount == null || trial.getExamEventCount() > 0)
                return;
            int nEventCount = eventCount.getIntData()[0];
            double[] times = trial.getParameter("EVENTS", "TIMES").getFloatData();
            String[] names = trial.getParameter("EVENTS", "LABELS").getStringData();
            String[] descriptions = trial.getParameter("EVENTS", "DESCRIPTIONS").getStringData();

            for(int n=0; n<nEventCount; n++) {
                // Add times as set based on data in EVENTS array
                trial.addExamEvent(new ExamEvent(names[n], descriptions[n], (float)times[n*2+1]));
            }
        }
        catch(Exception ex) {
            Log.get().error("Error normalizing " + trial.getName() + ": " + ex);
        }
        finally {
            trial.removeGroup("EVENTS");
            trial.removeGroup("EVENTS_DEFINITIONS");
        }
    }

    /** Initializes <code>c3dReader</code> with the resampling factor to 1 */
    public c3dReader() {
        m_fResampleFactor = 1;
    }

    /** 
     * Initializes <code>c3dReader</code> with the specified resampling factor.
     * @param resampleToRate the desired resampling rate 
     */
    public c3dReader(double resampleToRate) {
        m_fResampleFactor = resampleToRate;
    }

    /** 
     * Reads a c3d file from the given location. The c3d file may be encoded either in IEEE format
     * 32-bit real or 16-bit integer format.
     * @param f the <code>File</code> to read
     * @return a <code>Trial</code> representing the data in the file
     */
    public Trial read(File f) throws IOException {
        byte[] data = new byte[(int)f.length()];
        try(FileInputStream in = new FileInputStream(f)) {
            if(in.read(data) != data.length)
                return null;
            return read(ByteBuffer.wrap(data));
        }
    }

    /**
     * Reads the header block of the c3d file. If the data is not a c3d file, a value of null is returned.
     * @param inStream the c3d file stream
     * @return a <code>Trial</code> representing the header in the file
     * @throws IOException if error occurs during reading (typically i/o related)
     */
    public Trial readHeader(InputStream inStream) throws IOException {
        m_trial = new Trial();
        byte[] headerBlock = new byte[512];
        int size = inStream.read(headerBlock);
        if(size != 512) // invalid read size
            throw new IOException("Failed to read header block");
        ByteBuffer in = ByteBuffer.wrap(headerBlock);
        in.order(ByteOrder.LITTLE_ENDIAN);
        int parameterStartBlock = in.get();
        assert parameterStartBlock >= 0;
        int validation = in.get();
        if(validation != 0x50) {
            Log.get().warn("This is not a c3d file!");
            return null;
        }

        // Read header. Constructing a header from the header ByteBuffer populates the
        // vital statistics for this trial (frame counts, starts, etc.)
        Header header = new Header(in, m_trial);

        int streamSize = inStream.available();
        if(streamSize < 1024)
            streamSize = 16384;
        BKINByteArrayOutputStream bytes = new BKINByteArrayOutputStream(streamSize);
        int stopReading = 512 * (header.getDataStartBlock() - 2);
        bytes.readIntoMemory(inStream, stopReading);
        ByteBuffer bb = bytes.toByteBuffer();
        bb.order(ByteOrder.nativeOrder());

        // Read parameters
        readParameters(bb);
        setTrialTime(m_trial);

        return m_trial;
    }


    /**
     * Reads the c3d data. If the data is not a c3d file, a value of null is returned.
     * @param buffer byte array containing the c3d data
     * @return a <code>Trial</code> representing the data in the array
     * @throws IOException if error occurs during reading (typically i/o related)
     */
    public Trial read(byte[] buffer) throws IOException {
        return read(ByteBuffer.wrap(buffer));
    }

    /**
     * Reads the c3d data. If the data is not a c3d file, a value of null is returned.
     * After reading it does not close the stream.
     * @param in the c3d file stream
     * @return a <code>Trial</code> representing the data in the file
     * @throws IOException if error occurs during reading (typically i/o related)
     */
    public Trial read(InputStream in) throws IOException {
        byte[] data = new byte[in.available()];
        in.read(data);
        return read(ByteBuffer.wrap(data));
    }

    /**
     * Reads the c3d data. If the data is not a c3d file, a value of null is returned.
     * @param inStream the c3d file stream
     * @return a <code>Trial</code> representing the data in the file
     * @throws IOException if error occurs during reading (typically i/o related)
     */
    public Trial read(ByteBuffer inStream) throws IOException {
        m_trial = new Trial();
        int size = inStream.limit();
        if(size < 512) // not even long enough for a header block
            throw new IOException("Failed to read header block");

        // Get header
        ByteBuffer bbHeader = inStream.slice();
        bbHeader.order(ByteOrder.LITTLE_ENDIAN);
        bbHeader.limit(512);
        int parameterStartBlock = bbHeader.get();
        assert parameterStartBlock >= 0;
        int validation = bbHeader.get();
        if(validation != 0x50) {
            Log.get().warn("This is not a c3d file!");
            return null;
        }

        // Read header. Constructing a header from the header ByteBuffer populates the
        // vital statistics for this trial (frame counts, starts, etc.)
        Header header = new Header(bbHeader, m_trial);

        // Get parameter blocks
        inStream.position(512);
        ByteBuffer paramBuff = inStream.slice();
        paramBuff.order(ByteOrder.nativeOrder());
        paramBuff.limit(512 * (header.getDataStartBlock() - 2));
        readParameters(paramBuff);

        // Event definition and range selection
        readEventRangeSelection(paramBuff, header);

        // Read data
        inStream.position(512 * (header.getDataStartBlock()-1));
        ByteBuffer dataBuff = inStream.slice();
        readData(dataBuff);

        setTrialTime(m_trial);
        return m_trial;
    }

    // Old version that reads whole file.
    public Trial readOldVer(InputStream inStream, boolean bReadAll) throws IOException {
        m_trial = new Trial();
        byte[] headerBlock = new byte[512];
        int size = inStream.read(headerBlock);
        if(size != 512) // invalid read size
            throw new IOException("Failed to read header block");
        ByteBuffer in = ByteBuffer.wrap(headerBlock);
        in.order(ByteOrder.LITTLE_ENDIAN);
        int parameterStartBlock = in.get();
        assert parameterStartBlock >= 0;
        int validation = in.get();
        if(validation != 0x50) {
            Log.get().warn("This is not a c3d file!");
            return null;
        }

        // Read header. Constructing a header from the header ByteBuffer populates the
        // vital statistics for this trial (frame counts, starts, etc.)
        Header header = new Header(in, m_trial);

        int streamSize = inStream.available();
        if(streamSize < 1024)
            streamSize = 16384;
        BKINByteArrayOutputStream bytes = new BKINByteArrayOutputStream(streamSize);

        if(bReadAll) {
            bytes.readIntoMemory(inStream);
            ByteBuffer bb = bytes.toByteBuffer();
            bb.order(ByteOrder.nativeOrder());

            // Read parameters
            ByteBuffer paramsBuff = bb.slice();
            paramsBuff.order(ByteOrder.nativeOrder());
            paramsBuff.limit(512 * (header.getDataStartBlock() - 2));
            readParameters(paramsBuff);

            // Event definition and range selection
            readEventRangeSelection(paramsBuff, header);

            // Prepare for data read
            bb.position(paramsBuff.limit());
            ByteBuffer dataBuff = bb.slice();
        
            // Read data
            readData(dataBuff);
        }
        else {
            int stopReading = 512 * (header.getDataStartBlock() - 2);
            bytes.readIntoMemory(inStream, stopReading);
            ByteBuffer bb = bytes.toByteBuffer();
            bb.order(ByteOrder.nativeOrder());
    
            // Read parameters
            readParameters(bb);
        }
        setTrialTime(m_trial);

        return m_trial;
    }

    /**
     * Uses the date and time in the c3d file (in format yyyy-MM-dd HH:mm:ss) to compute the
     * date/time of the test session, then applies the session day counted from 2002-12-03
     * when the EXPERIMENT:SESSION parameter is present.
     */
    public void setTrialTime(Trial trial) {
        if(!trial.containsGroup("TRIAL"))
            return;

        Parameter paramDate = trial.getParameter("TRIAL", "DATE");
        Parameter paramTime = trial.getParameter("TRIAL", "TIME");
        String strDate = paramDate != null ? paramDate.getStringData()[0] : null;
        String strTime = paramTime != null ? paramTime.getStringData()[0] : null;
        if(strDate != null && strTime != null) {
            try {
                if(strTime.contains(".")) {
                    // Remove milliseconds before parsing
                    strTime = strTime.substring(0, strTime.indexOf('.'));
                }
                trial.setTrialTime(dateReader.parse(strDate + " " + strTime));
            }
            catch(Exception ex) {
                Log.get().error("Error parsing trial date time", ex);
            }
        }

        // Apply session day if able to give an approximate date for all trials
        Calendar examDate = Calendar.getInstance();
        if(trial.containsParameter("EXPERIMENT", "SESSION")) {
            examDate.set(2002, Calendar.DECEMBER, 3);
            Parameter p = trial.getParameter("EXPERIMENT", "SESSION");
            int daysElapsed = 0;
            if(p.getDataType().equals(Parameter.DataType.SHORT))
                daysElapsed = p.getIntData()[0];
            if(p.getDataType().equals(Parameter.DataType.FLOAT))
                daysElapsed = (int) p.getFloatData()[0];
            else if(p.getDataType().equals(Parameter.DataType.STRING))
                daysElapsed = Integer.parseInt(p.getStringData()[0]);
            examDate.add(Calendar.DATE, daysElapsed);
        }
        trial.setTrialTime(examDate.getTime());
    }

    /**
     * Reads the parameter section of the data file and populates the current
     * <code>Trial</code> appropriately. It will scan through reading all group
     * definitions defined in the section. The general layout of each group is
     * <p><center><b>(group index).&lt;group name&gt;.&lt;description&gt;</b></center></p>
     * The layout can consist of multiple groups which are terminated when an
     * invalid group definition is read. The layout of a parameter is
     * <p><center><b>(# of bytes left after this header).(parameter index).&lt;parameter name&gt;.&lt;type&gt;.
     *      &lt;# of dims&gt; &lt;dim1&gt;...&lt;dim n&gt;..&lt;data&gt;.&lt;bytes of description&gt;.&lt;description&gt;</b></center></p>
     * @param in the c3d file <code>ByteBuffer</code> (slice) to read
     */
    public void readParameters(ByteBuffer in) {
        int startPos = in.position();
        in.position(in.position() + 2);
        int nBlockCount = in.get();
        int processorType = in.get();
        assert processorType == 0x54;

        int nBlockEndPos;
        if(nBlockCount <= 0) // Emergency case: invalid # blocks
            nBlockEndPos = in.remaining();
        else
            nBlockEndPos = nBlockCount * 512 - 2;
        HashMap<Integer, ParameterGroup> hmGroups = new HashMap<Integer, ParameterGroup>();

        nBlockEndPos += startPos;
        while(in.position() < nBlockEndPos) {
            int nameLen = in.get();
            int id = in.get();
            String name = readString(in, nameLen);
            int curPos = in.position();

            if(id == 0 && nameLen == 0) // Check for terminator characters
                break;

            int readLen;
            // Next group or parameter?
            if(id < 0) {
                int nGroupLen = in.getShort();
                ParameterGroup g = new ParameterGroup(name, readString(in));
                m_trial.addGroup(g);
                hmGroups.put(-id, g);
                if(nGroupLen == 0) // Empty group
                    break;
                readLen = nGroupLen;
            }
            else {
                int nParamLen = readUShort(in);
                ParameterGroup group = hmGroups.get(id);
                group.add(readParameter(name, in, group));
                if(nParamLen <= 0) // Empty parameter
                    break;
                readLen = nParamLen;
            }

            // Skip to the next location, if not there
            if(curPos + readLen != in.position())
                in.position(curPos + readLen);
        }

        if(m_trial.containsParameter("POINT", "FRAMES")) {
            int nFrameCount = m_trial.getParameter("POINT", "FRAMES").getIntData()[0];
            if((nFrameCount == 0xFFFF || nFrameCount == -1) && m_trial.containsParameter("POINT", "LONG_FRAMES"))
                nFrameCount = (int)m_trial.getFloatParam("POINT", "LONG_FRAMES");
            m_trial.setFrameCount(nFrameCount);
        }
    }

    private String readString(ByteBuffer in) {
        int descLen = in.get();
        byte[] desc = new byte[descLen];
        in.get(desc);
        return new String(desc);
    }

    private Parameter readParameter(String strName, ByteBuffer in, ParameterGroup group) {
        strName = strName.trim();

        boolean toTrim = true;
        //Don't trim parameters with directory names as parameters
        for(int i = 0; i < NO_TRIM_PARAMS.length; i++) if(strName.contains(NO_TRIM_PARAMS[i])) {
            toTrim = false;
            break;
        }

        Parameter.DataType dataType = c3dWriter.idToDataType(in.get());
        int dimensionCount = in.get();
        int[] nDimensions = new int[dimensionCount];
        for(int n=0; n<nDimensions.length; n++)
            nDimensions[n] = readUByte(in);
        int readSize = dimensionCount == 0 ? 1 : nDimensions[0];
        for(int n=1; n<nDimensions.length; n++)
            readSize *= nDimensions[n];

        Parameter parameter = new Parameter(strName, dataType);
        switch(dataType) {
        case STRING:
        case BYTE:
            byte[] data = new byte[readSize];
            in.get(data);
            if(dataType == Parameter.DataType.STRING) {
                int count = dimensionCount == 1 ? 1 : dimensionCount == 3 ? nDimensions[2] * nDimensions [1] : nDimensions[1];
                String[] str = new String[count];
                for(int n=0; n<count; n++) {
                    str[n] = new String(data, n * nDimensions[0] , nDimensions[0]);
                    if(toTrim)
                        str[n] = str[n].trim();
                }
                parameter.setValues(str);
            }
            else {
                parameter.set(data);
            }
            break;
        case SHORT:
            boolean readAsUnsigned = strName.equals("FRAMES") && group.getName().equals("POINT");
            int[] values = new int[readSize];
            if(!readAsUnsigned) { 
                for(int n=0; n<readSize; n++)
                    values[n] = in.getShort();
            }
            else { // read not as signed but as unsigned
                for(int n=0; n<readSize; n++)
                    values[n] = readUShort(in);
            }
            parameter.setValues(values);
            break;
        case FLOAT:
            double[] doubles = new double[readSize];
            for(int n=0; n<readSize; n++)
                doubles[n] = in.getFloat();
            parameter.setValues(doubles);
            break;
        default:
            break;
        }


        int descLen = in.get();
        if(descLen < 0)
            descLen += 0x100;
        parameter.setDescription( readString(in, descLen) );

        group.add(parameter);
        return parameter;
    }

/**
 * Event definition and range selection sections
 */
    void readEventRangeSelection(ByteBuffer in, Header header) {
        if(header.getRangeAndLabel() != 0x3039 || header.getRangeAndLabelStartBlock() == 0)
            return;

        in.position( (header.getRangeAndLabelStartBlock() - 2) * 512 );
        byte key = in.get();
        if(key != 0x5A)
            Log.get().warn("Invalid event header. " + key + " <> 90");

        try {
            /////////////// Event definition section ///////////////////////////
            short eventSectionSize = in.getShort();

            int numberOfEvents = in.getShort() & 0xFFFF;
            short eventLabelLen = in.getShort();
            int numberOfRanges = in.getShort() & 0xFFFF;
            short rangeLabelLen = in.getShort();

            for(int n=0; n<numberOfEvents; n++) {
                String name = readString(in, eventLabelLen);
                ExamEvent e = new ExamEvent(name.trim(), in.getFloat(), in.get() == 1);
                e.setDescription(getExamDescription(name));
                m_trial.addExamEvent(e);
                // Unknown field
                readString(in, 4);
            }

            /////////////// Range selection section ///////////////////////////
            for(int n=0; n<numberOfRanges; n++)
                m_trial.addSystemEvent(readSystemEvent(in, rangeLabelLen, eventLabelLen));
        }
        catch(Exception ex) {
            Log.get().error("Error reading events and ranges.", ex);
        }
    }

    private SystemEvent readSystemEvent(ByteBuffer in, int rangeLabelLen, int eventLabelLen) {
        SystemEvent se = new SystemEvent(readString(in, rangeLabelLen).trim() );
        se.setStartInfo(in.get() == 1, readString(in, eventLabelLen).trim(), 
                      readUShort(in), in.getFloat());
        se.setEndInfo(in.get() == 1, readString(in, eventLabelLen).trim(), 
                    readUShort(in), in.getFloat());
        return se;
    }

    /**
     * Creates the appropriate trajectory and kinematics data objects and 
     * associates them with the specified names from the group definitions.
     * No data is read into them.
     * @param trial the <code>Trial</code> to fill
     */
    public static void fillDummyChannels(Trial trial) {
        // Extract common information
        int nTrajectoryCount = trial.getIntParam("POINT", "USED");
        PositionData[] trajectory = new PositionData[nTrajectoryCount];
        String[] labels = trial.getStringParams("POINT", "LABELS");
        String[] descriptions = trial.getStringParams("POINT", "DESCRIPTIONS");
        for(int idx=0; idx<nTrajectoryCount; idx++) {
            trajectory[idx] = new PositionData(labels[idx], descriptions[idx]);
        }
        trial.setPositionData(trajectory);

        // Extract analog information
        int analogChannels = trial.getIntParam("ANALOG", "USED");
        labels = trial.getStringParams("ANALOG", "LABELS");
        for(int n=0; n<analogChannels; n++)
            trial.addKinematics(new Kinematics(labels[n]));
    }

    /**
     * Reads the 3D data channels sequentially according to the specified trajectory
     * and analog channel lists, then resamples the trial.
     * @param in the c3d file array to read
     */
    public void readData(ByteBuffer in) {
        double pointScale = m_trial.getFloatParam("POINT", "SCALE");
        // Extract common information
        int nTrajectoryCount = m_trial.getIntParam("POINT", "USED");
        int nAnalogChannelCount = m_trial.getIntParam("ANALOG", "USED");
        int nFrameCount = m_trial.getFrameCount();
        if(nTrajectoryCount < 0 || nAnalogChannelCount < 0 || nFrameCount < 0)
            throw new IllegalArgumentException("Invalid channel or frame count in c3d data");
        long bytesPerFrame = (pointScale < 0 ? 4L : 2L) * (4L * nTrajectoryCount + nAnalogChannelCount);
        if(bytesPerFrame * nFrameCount > in.remaining())
            throw new IllegalArgumentException("The c3d data section is shorter than its declared frame and channel counts");

        // Read the different channels
        PositionData[] trajectory = new PositionData[nTrajectoryCount];
        String[] labels = m_trial.containsParameter("POINT", "LABELS") ? m_trial.getStringParams("POINT", "LABELS") : m_trial.getStringParams("ANALOG", "LABELS");
        String[] strDescriptions = 
                m_trial.containsParameter("POINT", "DESCRIPTIONS") ? m_trial.getParameter("POINT", "DESCRIPTIONS").getStringData() : null;
        Point3D[][] points = new Point3D[nTrajectoryCount][nFrameCount];
        for(int n3D=0; n3D<nTrajectoryCount; n3D++) {
            String strDescription = strDescriptions == null ? "" : strDescriptions[n3D];
            trajectory[n3D] = new PositionData(labels[n3D], strDescription);
        }
        m_trial.setPositionData(trajectory);

        Kinematics[] channel = new Kinematics[nAnalogChannelCount];
        labels = m_trial.getStringParams("ANALOG", "LABELS");
        strDescriptions = m_trial.getStringParams("ANALOG", "DESCRIPTIONS");
        String[] units = m_trial.getStringParams("ANALOG", "UNITS");
        double[][] readData = new double[nAnalogChannelCount][nFrameCount];
        for(int n=0; n<nAnalogChannelCount; n++) {
            channel[n] = new Kinematics(labels[n]);
            if(strDescriptions != null)
                channel[n].setDescription(strDescriptions[n]);
            if(units != null)
                channel[n].setUnits(units[n]);
        }
        m_trial.setKinematics(channel);

        // Read data using IEEE 32-bit format
        if(pointScale < 0) {
            FloatReader fr = new FloatReader(in);
            for(int nFrame=0; nFrame<nFrameCount; nFrame++) {
                for(int n3D=0; n3D<nTrajectoryCount; n3D++) 
                    points[n3D][nFrame] = fr.getPoint();
                for(int n=0; n<nAnalogChannelCount; n++)
                    readData[n][nFrame] = (double)fr.get();
            }

            for(int n=0; n<nTrajectoryCount; n++)
                trajectory[n].set(points[n]);
            for(int n=0; n<nAnalogChannelCount; n++)
                channel[n].set(readData[n]);
        }

        // Read data using 16 bits per number (short encoding)
        else {
        byte[] readBuff = new byte[2 * (nTrajectoryCount*4 + nAnalogChannelCount)];
        ByteBuffer bb = ByteBuffer.wrap(readBuff);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer fb = bb.asShortBuffer();
        fb.mark();
        for(int nFrame=0; nFrame<nFrameCount; nFrame++) {
            in.get(readBuff);
            fb.reset();
            for(int n3D=0; n3D<nTrajectoryCount; n3D++) {
                trajectory[n3D].add(new Point3D(fb.get(), fb.get(), fb.get()));
                fb.get(); // data scale -- skip
            }

            for(int n=0; n<nAnalogChannelCount; n++)
                channel[n].add(fb.get());
        }

        }
        m_trial.resample(m_fResampleFactor);
    }
    
    static class FloatReader {
        byte[] m_data;
        int idx = 0;
        
        FloatReader(ByteBuffer bb) {
            m_data = bb.array();
            idx = bb.arrayOffset();
        }
        
        float get() {
            return Float.intBitsToFloat(
                    (m_data[idx++] & 0xFF ) |
                    (m_data[idx++] << 8 & 0xFF00 ) |
                    (m_data[idx++] << 16 & 0xFF0000) |
                    (m_data[idx++] << 24 & 0xFF000000) );
        }
        
        Point3D getPoint() {
            Point3D p = new Point3D(get(), get(), get());
            idx += 4; // skip
            return p;
        }
    }

    /**
     * Returns a <code>String</code> of the specified length from the buffer. A
     * string when stored, is padded at the end by NULL characters. They are
     * stripped off here. 
     * @param in the <code>ByteBuffer</code>
     * @param len the int length of the string
     * @return the <code>String</code> from the buffer stream
     */
    static String readString(ByteBuffer in, int len) {
        if(len == 0)
            return "";

        byte[] nameChars = new byte[len];
        in.get(nameChars);
        int lastChar = len - 1;
        while(nameChars[lastChar] == 0 && lastChar != 0)
            lastChar--;
        return new String(nameChars, 0, lastChar+1);
    }

    static int readUShort(ByteBuffer in) {
        int ret = in.getShort();
        if(ret < 0)
            ret &= 0xFFFF;
        return ret;
    }

    static int readUByte(ByteBuffer in) {
        int ret = in.get();
        if(ret < 0)
            ret &= 0xFF;
        return ret;
    }
    
    private String getExamDescription(String key) {
        if(m_trial.containsParameter("EVENT_DEFINITIONS", "DESCRIPTIONS") &&
           m_trial.containsParameter("EVENT_DEFINITIONS", "LABELS")) {
            Parameter p = m_trial.getParameter("EVENT_DEFINITIONS", "LABELS");
            String[] haystack = p.getStringData();
            for(int x = 0; x < haystack.length; x++)
                if(haystack[x].equalsIgnoreCase(key.trim()))
                    return m_trial.getParameter("EVENT_DEFINITIONS", "DESCRIPTIONS").getStringData()[x];
        }
        return "";
    }
}

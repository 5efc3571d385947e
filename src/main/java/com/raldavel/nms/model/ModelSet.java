package com.raldavel.nms.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A collection of parameters that define the models for a set.
 * Also includes the DB meta-data for that set, and model of the RMS and M scores.
 */
public class ModelSet
{
    /**
     * Indicates if any UTS (Exo) missing models should use the Classic model or NA.
     */
    public static boolean TREAT_UTS_AS_CLASSIC = true;

    /**
     * Read on every isValidForRobot call, so changing TREAT_UTS_AS_CLASSIC affects later checks on
     * every set.
     */
    static boolean treatUTSAsClassic()
    {
        return TREAT_UTS_AS_CLASSIC;
    }

    /** The name of this set. */
    private String m_strName;
    /** THe KST that created this set */
    private String m_KSTType;
    /** Name of the parent set. */
    private String m_strParentName = null;
    /** When was this created. */
    private String m_strCreated;
    /** The age range [minAge, maxAge] that this model stats computed for */
    private double[] m_AgeRange;
    /** Whether or not this set contains EP sitting data */
    private boolean m_bHasEP;
    /** Whether or not this set contains EP standing data */
    private boolean m_bHasStanding;
    /** Whether or not this set contains exo classic data */
    private boolean m_bHasExoClassic;
    /** Whether or not this set contains exo UTS data */
    private boolean m_bHasExoUTS;
    /** A list of valid protocols for this set */
    private List<String> m_lstValidProtocols = new ArrayList<>();
    /** A list of all the parameter models. */
    private List<ParameterModel> m_lstModels = new ArrayList<>();
    /** Maps parameter name to model objects for quick lookup. */
    private HashMap<String, ParameterModel> m_hmModels = new HashMap<>();
    /** Contains the RMS (sometimes called "Task") score model */
    private TaskScore m_TaskScore = null;
    /** Contains the MScore model */
    private MScore m_MScore = null;
    /** A list of notes for this set. */
    private List<String> m_lstNotes = new ArrayList<>();
    /** True if this model is the underlying "root" model that actual runs are copied from. */
    private boolean m_bIsBaseParam = false;
    /** Indicates if this model set is for a "Unable to Analyze" protocol. */
    private boolean m_bIsNASet = false;
    /** Contains the meta-data about this model. */
    private DBStats m_stats = null;
    /** File extension for protocols. */
    private static final String PROTOCOL_EXT = ".dtp";

    /**
     * Used only by copy(), which fills the fields itself.
     */
    private ModelSet()
    {
    }

    /**
     * Basic object for scores.
     */
    public static class ScoreInfo
    {
        String m_name;
        double m_rawScore;
        double m_zscore;
        double m_weight;
        double m_pValue;
        double[] m_p5p95;

        /**
         * The z-score, the p-value and both percentile bounds start as NaN until they are set.
         */
        public ScoreInfo(String name, double rawScore, double weight)
        {
            m_zscore = Double.NaN;
            m_pValue = Double.NaN;
            m_p5p95 = new double[]{Double.NaN, Double.NaN};
            m_name = name;
            m_rawScore = rawScore;
            m_weight = weight;
        }

        OverallScore.RawScore asRawScore()
        {
            return new OverallScore.RawScore(m_name, m_rawScore, m_weight);
        }
    }

    /**
     * Complex interlimb score where we are computing deficit metrics instead of the monadic.
     */
    public static class InterLimbScoreInfo
    {
        String m_name;
    }

    /**
     * Basic object that tracks the score object vs the BKIN score.
     */
    public static class OverallScoreInfo
    {
        double m_Z_Task;
        double m_Z_M;
        double m_BKIN_Task;
        double m_BKIN_M;
        double m_P_Task;
        double m_P_M;
    }

    /**
     * Model for a DB stats. This is immutable.
     */
    public static class DBStats
    {
        /**
         * Indicates what sort of stat.
         */
        enum STAT
        {
            unique_subjects, unique_males, unique_females,
            exams, male_exams, female_exams,
            exo_classic, exo_uts, ep_sit, ep_stand,
            min_age, max_age,
            outlier_exams, exams_removed
        }

        ;
        private HashMap<STAT, Integer> m_hmStats = new HashMap<>();

        /**
         * Needs a db.stats element and an outliers element. A missing required attribute makes the
         * parse throw NumberFormatException. Only exams.removed is optional and defaults to 0.
         */
        DBStats(Document doc)
        {
            HashMap<String, String> hmStats = ModelSet.getAllAttributes((Element) doc.getElementsByTagName("db.stats").item(0));
            m_hmStats.put(STAT.unique_subjects, Integer.parseInt(hmStats.get("subjects")));
            m_hmStats.put(STAT.unique_males, Integer.parseInt(hmStats.get("male")));
            m_hmStats.put(STAT.unique_females, Integer.parseInt(hmStats.get("female")));
            m_hmStats.put(STAT.exams, Integer.parseInt(hmStats.get("exams")));
            m_hmStats.put(STAT.male_exams, Integer.parseInt(hmStats.get("male.exams")));
            m_hmStats.put(STAT.female_exams, Integer.parseInt(hmStats.get("female.exams")));
            m_hmStats.put(STAT.exo_classic, Integer.parseInt(hmStats.get("exo_classic")));
            m_hmStats.put(STAT.exo_uts, Integer.parseInt(hmStats.get("exo_uts")));
            m_hmStats.put(STAT.ep_sit, Integer.parseInt(hmStats.get("ep_sit")));
            m_hmStats.put(STAT.ep_stand, Integer.parseInt(hmStats.get("ep_stand")));
            // Ages are parsed as doubles and truncated toward zero, so "64.9" is stored as 64.
            m_hmStats.put(STAT.min_age, (int) Double.parseDouble(hmStats.get("min_age")));
            m_hmStats.put(STAT.max_age, (int) Double.parseDouble(hmStats.get("max_age")));
            hmStats = ModelSet.getAllAttributes((Element) doc.getElementsByTagName("outliers").item(0));
            m_hmStats.put(STAT.outlier_exams, Integer.parseInt(hmStats.get("exams")));
            if (hmStats.containsKey("exams.removed"))
                m_hmStats.put(STAT.exams_removed, Integer.parseInt(hmStats.get("exams.removed")));
            else
                m_hmStats.put(STAT.exams_removed, 0);
        }

        /**
         * Copies every entry. The Integer values are immutable, so the copy cannot change the
         * source.
         */
        DBStats(DBStats copy)
        {
            copy.m_hmStats.keySet().forEach(key -> m_hmStats.put(key, copy.m_hmStats.get(key)));
        }

        void dump(PrintWriter out)
        {
            out.printf("%d Subjects, %d exams. Ages %d-%d. %d Males, %d females.\n",
                    m_hmStats.get(STAT.unique_subjects), m_hmStats.get(STAT.exams),
                    m_hmStats.get(STAT.min_age), m_hmStats.get(STAT.max_age),
                    m_hmStats.get(STAT.unique_males), m_hmStats.get(STAT.unique_females));
            out.printf("Exo Classic: %d exams.\n", m_hmStats.get(STAT.exo_classic));
            out.printf("Exo: %d exams.\n", m_hmStats.get(STAT.exo_uts));
            out.printf("EP Sitting: %d exams.\n", m_hmStats.get(STAT.ep_sit));
            out.printf("EP Standing: %d exams\n", m_hmStats.get(STAT.ep_stand));
            out.printf("Unique subjects   = %5d (male = %4d, female = %4d)\n", m_hmStats.get(STAT.unique_subjects), m_hmStats.get(STAT.unique_males), m_hmStats.get(STAT.unique_females));
            out.printf("Exams             = %5d (male = %4d, female = %4d)\n", m_hmStats.get(STAT.exams), m_hmStats.get(STAT.male_exams), m_hmStats.get(STAT.female_exams));
            out.printf("Exo Classic       = %5d\n", m_hmStats.get(STAT.exo_classic));
            out.printf("Exo               = %5d\n", m_hmStats.get(STAT.exo_uts));
            out.printf("EP Sitting        = %5d\n", m_hmStats.get(STAT.ep_sit));
            out.printf("EP Standing       = %5d\n", m_hmStats.get(STAT.ep_stand));
            // Percentages use kept plus outlier exams as the base: 950 exams and 50 outliers print
            // 5.00 %. When both are zero the percentages print as NaN.
            double totalExams = m_hmStats.get(STAT.exams) + m_hmStats.get(STAT.outlier_exams);
            out.printf("Outlier exams     = %5d (%.2f %%)\n", m_hmStats.get(STAT.outlier_exams), 100.0 * m_hmStats.get(STAT.outlier_exams) / totalExams);
            out.printf("Exams removed     = %5d (%.2f %%)\n", m_hmStats.get(STAT.exams_removed), 100.0 * m_hmStats.get(STAT.exams_removed) / totalExams);


        }

        int getExoClassicExamCount()
        {
            return m_hmStats.get(STAT.exo_classic);
        }

        int getExoUTSExamCount()
        {
            return m_hmStats.get(STAT.exo_uts);
        }

        int getEPSitExamCount()
        {
            return m_hmStats.get(STAT.ep_sit);
        }

        int getEPStandExamCount()
        {
            return m_hmStats.get(STAT.ep_stand);
        }

        /**
         * Returns a new array on each call, built from the truncated integer ages.
         */
        double[] getAgeRange()
        {
            return new double[]{m_hmStats.get(STAT.min_age), m_hmStats.get(STAT.max_age)};
        }

    }

    /**
     * A null / empty model to store no values - this is here when the a "Unable to Analyze" protocol is selected.
     *
     * @param kst The KST from which the NA model is needed.
     */
    ModelSet(String kst)
    {
        // No stats, age range, protocols or score models are set here. getTaskScore and getMScore
        // return null, and copy() cannot be used on this set.
        m_KSTType = kst;
        m_strName = "unknown";
        // The list holds one NA model named "unknown" while the lookup map stays empty, so
        // getModel finds it only through the case-insensitive scan.
        m_lstModels.add(ParameterModel.createNAModel(m_strName));
        m_lstNotes.add("notes.protocol");
        m_bIsNASet = true;
    }

    /**
     * Spawn a copy of this model. The parameter models are shared with the original.
     *
     * @return A copy of this model.
     */
    ModelSet copy()
    {
        // The copy starts as a non-root set, so setParamsToNA may be called on it. Notes, the
        // parent name and the NA flag are not carried over.
        ModelSet ret = new ModelSet();
        ret.m_strName = m_strName;
        ret.m_strCreated = m_strCreated;
        ret.m_KSTType = m_KSTType;
        // Needs a set loaded from XML: on an NA set m_AgeRange and m_stats are null.
        ret.m_AgeRange = m_AgeRange.clone();
        ret.m_bHasEP = m_bHasEP;
        ret.m_bHasExoClassic = m_bHasExoClassic;
        ret.m_bHasExoUTS = m_bHasExoUTS;
        ret.m_bHasStanding = m_bHasStanding;
        // Protocols, models, the lookup map and the score models are the same objects as in the
        // source. Only the age range and the stats are duplicated.
        ret.m_lstValidProtocols = m_lstValidProtocols;
        ret.m_lstModels = m_lstModels;
        ret.m_hmModels = m_hmModels;
        ret.m_TaskScore = m_TaskScore;
        ret.m_MScore = m_MScore;
        ret.m_stats = new DBStats(m_stats);
        return ret;
    }

    /**
     * Sets all dists to zero.
     * The caller should really do this on a copy: ModelSet.copy().
     *
     * @throws IllegalArgumentException If this set is the "Root" model.
     */
    void setParamsToNA()
    {
        // An NA set returns here before the root check, so it never throws.
        if (m_bIsNASet)
            return;
        if (m_bIsBaseParam)
            throw new IllegalArgumentException("Do not set params to NA on root model. Call ModelSet.copy() first.");
        // Builds fresh collections instead of editing the existing ones. A copy shares its list
        // and map with the root set, so editing them in place would turn the root's models to NA
        // too.
        List<ParameterModel> lstModels = new ArrayList<>();
        HashMap<String, ParameterModel> hmModels = new HashMap<String, ParameterModel>();
        for (ParameterModel pm : m_lstModels)
        {
            ParameterModel naPM = ParameterModel.createNAModel(pm.getName());
            lstModels.add(naPM);
            hmModels.put(pm.getName(), naPM);
        }
        m_lstModels = lstModels;
        m_hmModels = hmModels;
        m_bIsNASet = true;
    }


    /**
     * Loads a model set from XML.
     * @param in The XML stream.
     * @param name The name of this set.
     * @throws IOException If the stream cannot be read.
     */
    public ModelSet(InputStream in, String name) throws IOException
    {
        m_strName = name;

        try
        {
            // Each setFeature call throws ParserConfigurationException if the parser lacks that
            // feature. That exception is caught below and the set stays unloaded.
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);

            // DB stats come first because they set the EP/Exo flags and the age range.
            parseDBStats(doc);

            // Valid protocols.
            parseValidProtocols(doc);

            // Parameter models.
            parseParameterModels(doc);

            // Get the name of the parent set.
            Element parentElement = (Element) doc.getElementsByTagName("parent.set").item(0);
            // parent.set is optional. Without it m_strParentName stays null and getParentModel
            // returns null.
            if (parentElement != null)
            {
                HashMap<String, String> hmParent = getAllAttributes(parentElement);
                m_strParentName = hmParent.get("name");
            }

            // Get extra model stuff.
            m_KSTType = ((Element) doc.getElementsByTagName("model").item(0)).getAttribute("kst_type");
            m_strCreated = ((Element) doc.getElementsByTagName("model").item(0)).getAttribute("created");
            // The score models resolve their included parameters by name against m_lstModels, so
            // the parameter models must already be parsed.
            m_TaskScore = new TaskScore((Element) doc.getElementsByTagName("rmsscore").item(0), m_lstModels);
            m_MScore = new MScore((Element) doc.getElementsByTagName("mscore").item(0), m_lstModels);

            // Set last, so only a set whose parse reached this point counts as the root model.
            m_bIsBaseParam = true;
        } catch (SAXException | ParserConfigurationException saxEx)
        {
            // Parse failures are printed and rethrown as IOException. Runtime errors from the
            // parse steps, such as NumberFormatException, still propagate.
            saxEx.printStackTrace();
            throw new IOException(saxEx);
        }
    }

    public String getName()
    {
        return m_strName;
    }

    String getKSTType()
    {
        return m_KSTType;
    }

    @Override
    public String toString()
    {
        return m_KSTType + ": " + m_strName;
    }

    public String getCreatedString()
    {
        return m_strCreated;
    }

    public String[] getModelNames()
    {
        ArrayList<String> names = new ArrayList<>();
        m_lstModels.forEach(mp -> names.add(mp.getName()));
        return names.toArray(new String[names.size()]);
    }

    public double[] getAgeRange()
    {
        // Returns the stored array itself, so changes made by the caller affect this set.
        return m_AgeRange;
    }

    public boolean isNASet()
    {
        return m_bIsNASet;
    }

    /**
     * Adds a note (by key) to the note list.
     *
     * @param noteID The ID of the note to add.
     */
    public void addNote(String noteID)
    {
        m_lstNotes.add(noteID);
    }

    /**
     * Gets the set of notes attached to the set as a CSV string.
     *
     * @return CSV string as described.
     */
    public String getCSVNotes()
    {
        if (m_lstNotes.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        // Each key is mapped through Notes, and entries are joined by "; " with no trailing
        // separator: two notes give "a; b".
        for (int n = 0; n < m_lstNotes.size(); ++n)
        {
            sb.append(Notes.getCSVString(m_lstNotes.get(n)));
            if (n < m_lstNotes.size() - 1)
                sb.append("; ");
        }
        return sb.toString();
    }

    /**
     * Gets the set of notes as a string with line breaks suitable for a report.
     *
     * @return Notes as a string.
     */
    public String getReportNotes()
    {
        if (m_lstNotes.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        // Same as getCSVNotes, but the entries are separated by line breaks and mapped to report
        // text.
        for (int n = 0; n < m_lstNotes.size(); ++n)
        {
            sb.append(Notes.getReportString(m_lstNotes.get(n)));
            if (n < m_lstNotes.size() - 1)
                sb.append("\n");
        }
        return sb.toString();
    }

    List<String> getRawNotes()
    {
        // Returns the live list, so changes made by the caller change this set's notes.
        return m_lstNotes;
    }

    boolean acceptsProtocol(String protocol)
    {
        // Lowercasing happens before the suffix test: "Reach" becomes "reach.dtp", and "x.DTP"
        // becomes "x.dtp". Stored names keep their XML case, so only lowercase entries can match.
        protocol = protocol.toLowerCase();
        if (!protocol.endsWith(PROTOCOL_EXT))
            protocol += PROTOCOL_EXT;
        return m_lstValidProtocols.contains(protocol);
    }

    /**
     * Checks to see if this model set knows how to process the ExamInfo data.
     * Specifically does it have a model for the mode - THIS DOESN'T MAKE SURE IT HAS AN ACTUAL MODEL.
     *
     * @param info The exam info.
     * @return True if this set knows how to score this.
     */
    public boolean isValidForRobot(ExamInfo info)
    {
        // Check for EP.
        if (info.m_bIsEPSitting && m_bHasEP)
            return true;
        if (info.m_bIsEPStanding && m_bHasStanding)
            return true;

        // Check for Classic.
        if (info.m_bIsExoUTS && (m_bHasExoUTS || (treatUTSAsClassic() && m_bHasExoClassic)))
            return true;
        else if (info.m_bIsExoClassic && m_bHasExoClassic)
            return true;

        // A UTS exam is also accepted by a set with only classic data while treatUTSAsClassic() is
        // true. An exam whose flags match none of the set's data is rejected.
        return false;
    }

    boolean hasExoUTSData()
    {
        return m_bHasExoUTS;
    }

    /**
     * Returns if this model is an interlimb model.
     *
     * @return True if interlimb, false otherwise.
     */
    public boolean isInterlimb()
    {
        // Decided only by the set name, case-insensitively: any name containing "interlimb"
        // counts.
        return m_strName.toLowerCase().contains("interlimb");
    }

    /**
     * Returns if this model is an athlete model.
     */
    public boolean isAthlete()
    {
        return m_strName.toLowerCase().contains("athlete");
    }

    /////////////////////////////////////////////////////////////////
    // Characteristics of the model itself
    /////////////////////////////////////////////////////////////////

    /**
     * Gets a parameter model by parameter name.
     *
     * @param paramName The parameter name.
     * @return The model, or null if not found.
     */
    public ParameterModel getModel(String paramName)
    {
        // Try looking for an exact match.
        if (m_hmModels.containsKey(paramName))
            return m_hmModels.get(paramName);

        // Go through the list again and search ignoring case.
        for (ParameterModel pm : m_lstModels)
        {
            // Reached only when the exact key is absent. The first case-insensitive match in load
            // order wins.
            if (pm.getName().equalsIgnoreCase(paramName))
                return pm;
        }

        return null;
    }

    public OverallScore getTaskScore()
    {
        return m_TaskScore;
    }

    public OverallScore getMScore()
    {
        return m_MScore;
    }

    DBStats getDBStats()
    {
        return m_stats;
    }

    /**
     * Parse out the DB stats.
     *
     * @param doc The doc to parse.
     */
    private void parseDBStats(Document doc)
    {
        m_stats = new DBStats(doc);
        // A kind of robot data counts as present only when its exam count is above zero.
        m_bHasExoClassic = m_stats.getExoClassicExamCount() > 0;
        m_bHasExoUTS = m_stats.getExoUTSExamCount() > 0;
        m_bHasEP = m_stats.getEPSitExamCount() > 0;
        m_bHasStanding = m_stats.getEPStandExamCount() > 0;
        m_AgeRange = m_stats.getAgeRange();
    }

    /**
     * Parse the valid protocols.
     *
     * @param doc The doc to parse.
     */
    private void parseValidProtocols(Document doc)
    {
        NodeList nodes = doc.getElementsByTagName("protocol");
        for (int n = 0; n < nodes.getLength(); ++n)
        {
            Element element = (Element) nodes.item(n);
            String name = element.getAttribute("name");
            // A "**" in a name is stored as "&", so "a**b" becomes "a&b.dtp". The extension is
            // always appended, so names in the XML carry none.
            if (name.contains("**"))
                name = name.replace("**", "&");
            m_lstValidProtocols.add(name + PROTOCOL_EXT);
        }
    }


    /**
     * Parse the parameter models.
     *
     * @param doc The doc to parse.
     */
    private void parseParameterModels(Document doc)
    {
        NodeList nodes = doc.getElementsByTagName("parameter");
        for (int n = 0; n < nodes.getLength(); ++n)
        {
            Element element = (Element) nodes.item(n);
            // Now we can create our model.
            ParameterModel model = new ParameterModel(this, element);
            // The list keeps load order and the map serves exact-name lookup. A later parameter
            // with the same name replaces the earlier one in the map, but both stay in the list.
            m_lstModels.add(model);
            m_hmModels.put(model.getName(), model);
        }
    }


    /**
     * Gets a parent model - if it exists. A parent set may have been provided when this set was built - this will
     * look for and parameter in this set and return its parent.
     * <p><font color="red"><B>NOTE:</b></font> This does not check *this* set for an override.</p>
     *
     * @param name The name of the parameter.
     * @return A parent model.
     */
    ParameterModel getParentModel(String name)
    {
        // Lookup goes one level only, because the parent's getModel does not consult its own
        // parent. The parent is fetched from ModelFactory on every call.
        if (m_strParentName != null && !m_strParentName.isEmpty())
        {
            ModelSet parent = ModelFactory.getModelSet(m_strParentName);
            if (parent != null)
                return parent.getModel(name);
            else
                return null;
        } else
            return null;
    }

    ////////////////////////////////////////////////////
    // STATICS
    ////////////////////////////////////////////////////

    /**
     * Turns a node with attributes into a Map object of all attributes.
     *
     * @param element The node.
     * @return A map of attributes or an empty map.
     */
    static HashMap<String, String> getAllAttributes(Element element)
    {
        HashMap<String, String> ret = new HashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        // An element without attributes gives an empty map.
        for (int n = 0; n < nodes.getLength(); ++n)
            ret.put(nodes.item(n).getNodeName(), nodes.item(n).getNodeValue());
        return ret;
    }


}

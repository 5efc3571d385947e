/*
 * Describes the standard exam tasks defined in a tasks configuration and sorts exam files into
 * those tasks. The static initializer loads one shared ConfigCache. It first looks for tasks.cfg
 * in the working directory, then searches that directory's subtree on systems other than macOS,
 * and otherwise falls back to a bundled resource. getTaskInfo builds one instance for each block
 * listed under "reports" in the "main" block. Each instance collects that block's name, license
 * index, model names and protocols. The static isTaskType and getStandardTaskType methods test an
 * exam's model and protocol against each task block in enum order. Instances also serve as a
 * SearchDB filter that accepts only exam files of their own type.
 */
package com.raldavel.exam;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.database.SearchDB;
import com.raldavel.resources.ReportStrings;
import com.raldavel.resources.TasksLoader;
import com.raldavel.util.ConfigCache;
import com.raldavel.util.Log;
import com.raldavel.util.OSUtils;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class StandardTaskInfo implements SearchDB.Filter
{
    /**
     * Each constant holds its config block key. toString returns that key rather than the constant
     * name, so name() gives "trail_making" while toString gives "trailmaking".
     */
    public enum TASK {
        trail_making("trailmaking"),
        object_hit("objecthit"),
        hit_avoid("hitavoid"),
        spatial_span("spatialspan"),
        matching("matching"),
        reaching("reaching"),
        visual_reverse("visualreverse"),
        verification("verification"),
        ball_on_bar("ballonbar"),
        spasticity("spasticity");

        String m_strName;

        TASK( String name )
        {
            m_strName = name;
        }

        @Override
        public String toString()
        {
            return m_strName;
        }

        /**
         * Both tests compare against the same key, because toString returns m_strName. A constant
         * name such as "object_hit" therefore throws instead of matching, while "OBJECTHIT"
         * matches.
         */
        public static TASK fromName( String name )
        {
            for( TASK t : values() )
            {
                if( t.m_strName.equalsIgnoreCase( name ) || t.toString().equalsIgnoreCase( name ) )
                    return t;
            }
            throw new IllegalArgumentException( "Cannot convert name to TASK: " + name );
        }

        /**
         * The title is looked up by the constant name, for example "hit_avoid", not by the config
         * key.
         */
        public String getTitle()
        {
            return ReportStrings.getString( name() );
        }
    }

    /**
     * Set once by the static initializer; every constructor and static lookup reads it.
     */
    private static ConfigCache m_stdTaskConfig;
    private String m_strType;
    protected String m_strName;
    private int m_nLicenseIndex = 0;
    /**
     * Maps each block parameter whose name starts with "model" to its value; only the values are
     * used for matching.
     */
    private HashMap<String,String> m_hmActiveModels = new HashMap<>();
    private ArrayList<String> m_alOldModels = new ArrayList<>();
    private ArrayList<StandardTaskInfoProtocol> m_alProtocols = new ArrayList<>();

    /**
     * The collections are shared with info, not duplicated, so changes made through either object
     * show in both.
     */
    protected void copy( StandardTaskInfo info )
    {
        m_strType = info.m_strType;
        m_strName = info.m_strName;
        m_hmActiveModels = info.m_hmActiveModels;
        m_alOldModels = info.m_alOldModels;
        m_alProtocols = info.m_alProtocols;
    }

    protected StandardTaskInfo()
	{
	}

    /**
     * Reads the block named type. "name", "old_models" and "protocolcount" are dereferenced
     * without a null check. "license" is optional, and when it is absent the index stays 0, which
     * means unlicensed.
     */
    private StandardTaskInfo( String type )
    {
        m_strType = type;
        m_strName = m_stdTaskConfig.get( type, "name" ).getString();

        if( m_stdTaskConfig.get( type, "license" ) != null )
            m_nLicenseIndex = m_stdTaskConfig.get( type, "license" ).getInt();

        for( ConfigCache.Param param : m_stdTaskConfig.getAllParams( type ) )
        {
            if( param.getName().startsWith( "model" ) )
                m_hmActiveModels.put( param.getName(), param.getString() );
        }

        String strOldModels = m_stdTaskConfig.get( type, "old_models" ).getString();
        // StringTokenizer skips empty tokens, so "a;;b" yields just "a" and "b".
        StringTokenizer stModels = new StringTokenizer( strOldModels, ";" );

        while( stModels.hasMoreTokens() )
            m_alOldModels.add( stModels.nextToken() );

        // load the new protocols
        int protocolCount = m_stdTaskConfig.get( type, "protocolcount" ).getInt();
        // New protocols are added before legacy ones, so getProtocolTranslatedName prefers a new
        // protocol when both match.
        for( int idx = 0; idx < protocolCount; idx ++ )
            m_alProtocols.add( new StandardTaskInfoProtocol( m_stdTaskConfig, type, idx, false ) );

        // load the legacy protocols
        if( m_stdTaskConfig.hasParam( type, "protocol_legacy_count" ) )
        {
            int legacyProtocolCount = m_stdTaskConfig.get( type, "protocol_legacy_count" ).getInt();
            for( int idx = 0; idx < legacyProtocolCount; idx ++ )
                m_alProtocols.add( new StandardTaskInfoProtocol( m_stdTaskConfig, type, idx, true ) );
        }
    }


    /**
     * Old models come first, followed by active model values in HashMap iteration order, not
     * config order.
     */
    public List<String> getAllModelNames()
    {
        ArrayList<String> names = new ArrayList<>( m_alOldModels );
        names.addAll( m_hmActiveModels.values() );
        return names;
    }

    public String getProtocolTranslatedName( DBFile dbFile )
    {
        return getProtocolTranslatedName(dbFile.getBasicExamInfo().getProtocol());
    }

    /**
     * Returns the name of the first protocol whose file matches. An unmatched name is returned
     * unchanged, so "Custom" gives "Custom".
     */
    public String getProtocolTranslatedName( String dtpName )
    {
        for( StandardTaskInfoProtocol protocol : m_alProtocols )
        {
            if( protocol.protocolMatch( dtpName ) )
                return protocol.getName();
        }

        return dtpName;
    }

    public boolean isLicensed()
    {
        return m_nLicenseIndex != 0;
    }

    public int getLicenseIndex()
    {
        return m_nLicenseIndex;
    }

    public List<StandardTaskInfoProtocol> getProtocols()
    {
        return m_alProtocols;
    }

    public String getType()
    {
        return m_strType;
    }

    public String getName()
    {
        return m_strName;
    }

    public boolean containsModelName( String name )
    {
        for( String modelName : m_hmActiveModels.values() )
        {
            if( modelName.equalsIgnoreCase( name ) )
                return true;
        }

        for( String modelName : m_alOldModels )
        {
            if( modelName.equalsIgnoreCase( name ) )
                return true;
        }

        return false;
    }


    /**
     * False when the file matches no task; otherwise compares the detected task key with this
     * block's type.
     */
    public boolean isExamOfType(DBFile dbFile)
    {
        TASK type = getStandardTaskType(dbFile);
        return type != null && m_strType.equals(type.m_strName);
    }

    /**
     * Any exception while reading the file is logged and the file is rejected, so one unreadable
     * file does not abort the search.
     */
    @Override
    public boolean accept( Patient pat, DBFile file )
    {
        try
        {
            return file.isExamFile() && isExamOfType( file );
        }
        catch( Exception ex )
        {
            Log.get().error( "Error checking: " + file.getName(), ex );
            return false;
        }
    }

    @Override
    public String toString()
    {
        return m_strName;
    }

    /**
     * When several tasks match, enum order decides which wins, and the object-hit family is then
     * resolved by protocol text.
     */
    public static TASK getStandardTaskType( DBFile dbf )
    {
        if( dbf == null )
            return null;

        for( TASK type : TASK.values() )
            if( isTaskType( dbf, type ) )
                return differentiateOHandOHA( dbf, type );

        return null;
    }

    /**
     * The model gets a trailing "." so that a configured model must continue with a dot after the
     * exam's model name. For example, exam model "Reach" matches "reaching" only if it were
     * "reach.", so it matches "reach.dlm" but not "reaching.dlm". The protocol gets ".dtp"
     * appended.
     */
    public static boolean isTaskType( DBFile dbf, TASK task )
    {
        String strExamModel = dbf.getBasicExamInfo().getModel() + ".";
        String strExamProtocol = dbf.getBasicExamInfo().getProtocol() + ".dtp";

        strExamModel = strExamModel.toLowerCase();
        strExamProtocol = strExamProtocol.toLowerCase();
        // The unmodified name is kept because the "ep." removal below can also strip letters from
        // names that merely end in "ep".
        String strExamProtocolOriginal = strExamProtocol;

        // remove the ep.
        if( strExamProtocol.contains( "_ep." ) )
            strExamProtocol = strExamProtocol.replace( "_ep.", "." );
        // The replacements run in order, with "_ep." handled first. For example, "x_ep.dtp"
        // becomes "x.dtp", and "x ep.dtp" becomes "x.dtp" here.
        if( strExamProtocol.contains( " ep." ) )
            strExamProtocol = strExamProtocol.replace( " ep.", "." );
        // This also changes names like "sleep.dtp" to "sle.dtp"; the comparison below also tries
        // the original name for such cases.
        if( strExamProtocol.contains( "ep." ) )
            strExamProtocol = strExamProtocol.replace( "ep.", "." );

        // normal standard comparison
        Set<String> modelNames = getCurrentModels( task.m_strName );
        // A current model counts only when the protocol also matches one of the block's regular,
        // ep or nhp protocol files.
        for( String strModel : modelNames )
        {
            if( !strModel.toLowerCase().startsWith( strExamModel ) )
                continue;

            for( String strProtocol : getCurrentProtocols( task.m_strName ) )
                if( strExamProtocol.equalsIgnoreCase( strProtocol ) ||
                    strExamProtocolOriginal.equalsIgnoreCase( strProtocol ) )
                    return true;
        }

        // check older models
        for( String strModel : getOldModels( task.m_strName ) )
        {
            // Old models match on the model prefix alone, with no protocol check.
            if( strModel.toLowerCase().startsWith( strExamModel ) )
                return true;
        }

        // For custom-standard exams, or in advanced mode, a current model (including
        // old_kst_models) matches without any protocol check.
        if( dbf.getBasicExamInfo().isCustomStandard() || Settings.isAdvancedMode() )
        {
            // old kst models
            for( String strModel : modelNames )
            {
                if( strModel.toLowerCase().startsWith( strExamModel ) )
                    return true;
            }
        }

        return false;
    }

    /**
     * Matches on the model only; the protocol is used solely to choose between object hit and hit
     * avoid.
     */
    public static TASK getTaskType( String strExamModel, String protocol )
    {
        for( TASK type : TASK.values() )
            if( isTaskType( strExamModel, type ) )
                return differentiateOHandOHA( protocol, type );

        return null;
    }

    /**
     * Stripping three characters from ".dlm" keeps the dot, so "Reach.dlm" becomes "reach." and
     * matches like the DBFile overload does. A name without ".dlm" is used as a bare prefix, so
     * "reach" also matches "reaching.dlm".
     */
    public static boolean isTaskType( String strExamModel, TASK task )
    {
        if( strExamModel.endsWith( ".dlm" ) )
            strExamModel = strExamModel.substring( 0, strExamModel.length() - 3 );
        strExamModel = strExamModel.toLowerCase();

        Set<String> modelNames = getCurrentModels( task.m_strName );
        for( String strModel : modelNames )
        {
            if( strModel.toLowerCase().startsWith( strExamModel ) )
                return true;
        }

        // check older models
        for( String strModel : getOldModels( task.m_strName ) )
        {
            if( strModel.toLowerCase().startsWith( strExamModel ) )
                return true;
        }

        return false;
    }


    private static TASK differentiateOHandOHA( DBFile dbf, TASK type )
    {
        return differentiateOHandOHA( dbf.getBasicExamInfo().getProtocol(), type );
    }

    /**
     * Other types pass through unchanged. For either hit task, a protocol containing "hit and
     * avoid" or "advanced" in any case gives hit_avoid, and any other protocol gives object_hit,
     * whichever of the two matched.
     */
    private static TASK differentiateOHandOHA( String protocol, TASK type )
    {
        if( type != TASK.hit_avoid && type != TASK.object_hit )
            return type;

        protocol = protocol.toLowerCase();

        return protocol.contains( "hit and avoid" ) || protocol.contains( "advanced" ) ? TASK.hit_avoid : TASK.object_hit;
    }

    /**
     * Builds fresh instances on every call by rereading the config, so getTaskInfo(TASK) and
     * getLicenseBits construct every block each time they run.
     */
    public static StandardTaskInfo[] getTaskInfo()
	{
        ArrayList<StandardTaskInfo> alNames = new ArrayList<>();
        for( String key : getBlockNames() )
        {
            alNames.add( new StandardTaskInfo( key ) );
        }
        return alNames.toArray( new StandardTaskInfo[alNames.size()] );
	}

    public static StandardTaskInfo getTaskInfo( TASK task )
    {
        if( task == null )
            return null;

        for( StandardTaskInfo info : getTaskInfo() )
            if( info.getType().equals( task.m_strName ) )
                return info;

        return null;
    }

    /**
     * "reports" in the "main" block lists the task block names separated by ";".
     */
    private static String[] getBlockNames()
    {
        String strBlockNames = m_stdTaskConfig.get( "main", "reports" ).getString();
        return strBlockNames.split(";");
    }

    /**
     * Combines the "model*" values with any ";"-separated old_kst_models entries; the set drops
     * duplicates.
     */
    private static Set<String> getCurrentModels(String strBlock)
    {
        List<ConfigCache.Param> params = m_stdTaskConfig.getAllParams(strBlock);
        HashSet<String> alModelNames = new HashSet<>();
        // get all the params that start with "model"
        params.stream().filter(p -> p.getName().startsWith("model")).forEach(p -> alModelNames.add(p.getString()));

        if (m_stdTaskConfig.hasParam(strBlock, "old_kst_models")) {
            Collections.addAll(alModelNames, m_stdTaskConfig.get(strBlock, "old_kst_models").getString().split(";"));
        }

        return alModelNames;
    }

    /**
     * The model is compared with each block's display name, not its type, and the protocol with
     * each protocol's display name. The first pair to match wins, and no match throws. Legacy
     * protocols give 0 because they never read a license.
     */
    public static long getLicenseBits( String model, String protocol )
    {
        StandardTaskInfo[] info = getTaskInfo();
        for( StandardTaskInfo std : info )
        {
            if( std.m_strName.equalsIgnoreCase( model ) )
                for( StandardTaskInfoProtocol protocol1 : std.m_alProtocols )
                    if (protocol1.getName().equalsIgnoreCase(protocol))
                        return protocol1.getLicenseIndex();
        }
        throw new IllegalArgumentException( "Unknown model and protocol: " + model + ", " + protocol );
    }

    private static String[] getOldModels( String strBlock )
    {
        String strOldModel = m_stdTaskConfig.get( strBlock, "old_models" ).getString();
        return strOldModel.split(";");
    }

    /**
     * Collects the regular and ep file of each indexed protocol, plus the nhp file when present;
     * legacy protocol files are not included.
     */
    private static Set<String> getCurrentProtocols( String strBlock )
    {
        int count = m_stdTaskConfig.get( strBlock, "protocolcount" ).getInt();
        HashSet<String> protocolNames = new HashSet<>();

        for( int n = 0; n < count; n++ )
        {
            protocolNames.add( m_stdTaskConfig.get( strBlock, "protocol" + n + "_file" ).getString() );
            protocolNames.add( m_stdTaskConfig.get( strBlock, "protocol_ep" + n + "_file" ).getString() );
            if( m_stdTaskConfig.hasParam( strBlock, "protocol_nhp" + n + "_file" ) )
                protocolNames.add( m_stdTaskConfig.get( strBlock, "protocol_nhp" + n + "_file" ).getString() );
        }

        return protocolNames;
    }


    /**
     * Trails B means the protocol contains "alpha" in any case, or starts with "trail_b" in
     * lowercase exactly.
     */
    public static boolean isTrailsB( DBFile dbf )
    {
        if( !isTrails( dbf ) )
            return false;

        String protocol = dbf.getBasicExamInfo().getProtocol();
        return protocol.toLowerCase().contains( "alpha" ) || protocol.startsWith( "trail_b" );
    }

    /**
     * Trails A covers every trail making exam that is not Trails B.
     */
    public static boolean isTrailsA( DBFile dbf )
    {
        return isTrails( dbf ) && !isTrailsB( dbf );
    }

    public static boolean isTrails( DBFile dbf )
    {
        return TASK.trail_making.equals( getStandardTaskType(dbf) );
    }

    public static boolean allowNormalsForCustomStandard( DBFile dbf )
    {
        return allowNormalsForCustomStandard( getStandardTaskType(dbf) );
    }

    /**
     * The setting lists ";"-separated entries, each either the key ("trailmaking") or the enum
     * name ("trail_making"), compared case-sensitively.
     */
    public static boolean allowNormalsForCustomStandard( TASK task )
    {
        if( task == null )
            return false;

        String allowList = Settings.get( SettingName.AllowNormalsForCustomStandard );
        String[] types = allowList.split( ";" );
        for( String type : types )
            if( type.equals( task.toString() ) || type.equals( task.name() ) )
                return true;

        return false;
    }

    /**
     * Runs once when the class loads, so the config is in place before any constructor or static
     * lookup.
     */
    static
    {
        File cfgFile = new File("tasks.cfg");
        // The search runs only when tasks.cfg is missing from the working directory and the system
        // is not macOS.
        if( !cfgFile.exists() && !OSUtils.isMacOS() )
        {
            // search the working directory tree for tasks.cfg
            File root = new File(".");

            LinkedList<File> searchFiles = new LinkedList<>();
            // listFiles returns null for unreadable directories, hence the null checks before
            // queuing.
            File[] files = root.listFiles();
            if (files != null) {
                searchFiles.addAll(Arrays.asList(files));
                while (!searchFiles.isEmpty()) {
                    // Breadth-first walk: directories enqueue their children, and the first file
                    // named tasks.cfg in any case ends the search.
                    File f = searchFiles.removeFirst();
                    if (f.isDirectory()) {
                        files = f.listFiles();
                        if (files != null) {
                            searchFiles.addAll(Arrays.asList(files));
                        }
                    } else {
                        if (f.getName().equalsIgnoreCase("tasks.cfg")) {
                            cfgFile = f;
                            break;
                        }
                    }
                }
            }
        }

        // first try to load the config from a cfg file
        if( cfgFile.exists() )
        {
            Log.get().debug( "Loading Tasks.cfg from " + cfgFile.getAbsolutePath() );
            m_stdTaskConfig = new ConfigCache( cfgFile, null );
        }
        else
        {
            // load from resources
            Log.get().debug( "Loading Tasks.cfg from resources." );
            InputStream inputStream = TasksLoader.getTasksCfg();
            m_stdTaskConfig = new ConfigCache( inputStream );
        }
    }
}

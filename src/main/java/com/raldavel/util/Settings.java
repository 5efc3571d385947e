package com.raldavel.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.EnumSet;
import java.util.Properties;

/**
 * Three property tables keyed by SettingName, one per visibility. The system and user tables are
 * read from their ini files when this class loads, falling back to defaults for missing keys. The
 * until-restart table lives only in memory.
 */
public class Settings
{
	
    public static enum Visibility
    {

        /*
         * These settings should be visible to all users taking an exam or
         * analyzing data on this computer
         */
        SYSTEM_PERMANENT,
        /*
         * These settings should be visible to the current user taking an exam
         * or analyzing data on this computer
         */
        CURRENT_USER_PERMANENT,
        /*
         * These settings should be stored in memory until exit / restart
         */
        UNTIL_RESTART
    }

    /**
     * Must stay above the static block and above SYSTEM, USER and UNTIL_RESTART. Static
     * initializers run in textual order, and those later fields chain to these defaults.
     */
    private static Settings DEFAULT_USER_PERMANENT = new Settings(Visibility.CURRENT_USER_PERMANENT);
    private static Settings DEFAULT_SYSTEM_PERMANENT = new Settings(Visibility.SYSTEM_PERMANENT);
    private static Settings DEFAULT_UNTIL_RESTART = new Settings(Visibility.UNTIL_RESTART);
    /**
     * Password to access settings to be able to create/edit normal databases
     */
    public static String strADVANCED_PASSWORD = "ADVANCED_PASSWORD_PLACEHOLDER";

    // Static construction to populate the default settings
    static
    {
        // Every SettingName lands in exactly one defaults table. A new Visibility without a case
        // here leaves settings null and fails class loading.
        for (SettingName name : SettingName.values())
        {
            Settings settings = null;

            switch (name.m_visibility)
            {
                case SYSTEM_PERMANENT:
                    settings = DEFAULT_SYSTEM_PERMANENT;
                    break;

                case CURRENT_USER_PERMANENT:
                    settings = DEFAULT_USER_PERMANENT;
                    break;

                case UNTIL_RESTART:
                    settings = DEFAULT_UNTIL_RESTART;
                    break;
            }
            settings.m_Settings.setProperty(name.name(), name.m_strDefaultValue);
        }
    }

    /**
     * The file paths are read once here; later calls to the OSUtils setters don't move these
     * tables.
     */
    private static final Settings SYSTEM = new Settings(OSUtils.getSystemSettingsFile(),
            DEFAULT_SYSTEM_PERMANENT.m_Settings, Visibility.SYSTEM_PERMANENT);
    private static final Settings USER = new Settings(OSUtils.getUserSettingsFile(), DEFAULT_USER_PERMANENT.m_Settings,
            Visibility.CURRENT_USER_PERMANENT);
    /**
     * Null location: never loaded, and write() ignores this table.
     */
    private static final Settings UNTIL_RESTART = new Settings(null, DEFAULT_UNTIL_RESTART.m_Settings,
            Visibility.UNTIL_RESTART);

    private File m_location;
    /**
     * List of the settings
     */
    private Properties m_Settings;
    private Visibility m_visibility;
    // Whether the settings have been modified
    private boolean m_bDirty = false;

    private Settings(Visibility visibility)
    {
        m_Settings = new Properties();
        m_visibility = visibility;
    }

    /**
     * Creates and reads the settings from the file
     *
     * @param location
     * @param defaultSettings
     */
    private Settings(File location, Properties defaultSettings, Visibility visibility)
    {
        // getProperty consults the defaults for absent keys, but store, containsKey and get do
        // not. Only keys set explicitly or loaded from the file are written.
        m_Settings = new Properties(defaultSettings);
        m_location = location;
        m_visibility = visibility;

        if (m_location == null)
        {
            return;
        }

        try
        {
            // A missing file is normal on first run. Other read errors are logged and the defaults
            // stay in effect.
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(m_location)))
            {
                m_Settings.load(in);
            }
        }
        catch (FileNotFoundException ex)
        {
            Log.get().info("ini file not found. A new one will be created: " + m_location.getAbsolutePath());
        }
        catch (Exception ex)
        {
            Log.get().error("An error occurred trying to read the ini file: " + ex.toString(), ex);
        }

    }

    /**
     * Writes the default system and user settings to their files. If the
     * system settings file already exists, nothing is written.
     */
    public static void writeDefaults()
    {
        // if the system file exists, don't write defaults
        if (SYSTEM.m_location.exists())
        {
            return;
        }
        // Setting every permanent key marks both tables dirty. The following write therefore
        // creates the system file and writes the user file, even when the user file already
        // exists.
        for (SettingName name : SettingName.values())
        {
            if (name.m_visibility == Visibility.SYSTEM_PERMANENT || name.m_visibility == Visibility.CURRENT_USER_PERMANENT)
            {
                setImpl(name, name.m_strDefaultValue);
            }
        }
        write();
    }

    /**
     * Write the system and user settings if they are 'dirty'.
     */
    public static void write()
    {
        if (SYSTEM.m_bDirty)
        {
            SYSTEM.writeImpl();
        }

        if (USER.m_bDirty)
        {
            USER.writeImpl();
        }
    }

    // ------------------------------------------------
    //---------------------- Setters -----------------
    // ------------------------------------------------
    private static void setImpl(SettingName key, String value)
    {
        // Any change marks the whole table dirty; nothing reaches disk until write() is called.
        getSettings(key).setProperty(key.name(), value);
        getSet(key).m_bDirty = true;
    }

    /**
     * Sets the key to the given String.
     *
     * @param key
     * @param value
     */
    public static void set(SettingName key, String value)
    {
        checkType(key, String.class);
        setImpl(key, value);
    }

    /**
     * Sets the key to the given long nValue
     *
     * @param key
     * @param nValue
     */
    public static void set(SettingName key, long nValue)
    {
        checkType(key, long.class);
        setImpl(key, Long.toString(nValue));
    }

    /**
     * Sets the key to the given double fValue
     *
     * @param key
     * @param fValue
     */
    public static void set(SettingName key, double fValue)
    {
        checkType(key, double.class);
        setImpl(key, Double.toString(fValue));
    }

    /**
     * Sets the key to the given boolean bValue
     *
     * @param key
     * @param bValue
     */
    public static void set(SettingName key, boolean bValue)
    {
        checkType(key, boolean.class);
        setImpl(key, Boolean.toString(bValue));
    }

    public static void set(SettingName key, Enum val)
    {
    	checkType(key, Enum.class);
    	setImpl(key, val.toString());
    }

    /**
     * For callers already holding the enum text; the value is not checked against any enum.
     */
    public static void setEnumAsString(SettingName key, String val)
    {
        checkType(key, Enum.class);
        setImpl(key, val);
    }
    
    // ------------------------------------------------
    //---------------------- Getters -----------------
    // ------------------------------------------------
    private static String getImpl(SettingName key)
    {
        return getSettings(key).getProperty(key.name());
    }

    /**
     * Gets the string associated with the given key.
     *
     * @param key
     * @return the string associated with the key
     */
    public static String get(SettingName key)
    {
        checkType(key, String.class);
        return getImpl(key);
    }

    /**
     * Gets the double associated with the given key
     *
     * @param key
     * @return the double value associated with the key
     */
    public static double getDouble(SettingName key)
    {
        checkType(key, double.class);
        // An empty or malformed stored value throws NumberFormatException here.
        return Double.parseDouble(getImpl(key));
    }

    /**
     * Gets the long associated with the given key
     *
     * @param key
     * @return the long value associated with the key
     */
    public static long getLong(SettingName key)
    {
        checkType(key, long.class);
        return Long.parseLong(getImpl(key));
    }

    /**
     * Gets the boolean associated with the given key
     *
     * @param key
     * @return the boolean value associated with the key
     */
    public static boolean getBoolean(SettingName key)
    {
        checkType(key, boolean.class);
        // Anything other than "true", in any case, reads as false.
        return Boolean.parseBoolean(getImpl(key));
    }

    /**
     * Gets the Enum associated with the given key
     *
     * @param key
     * @return the Enum value associated with the key
     */
    public static <E extends Enum<E>> E getEnum(SettingName key, E enumDefault)
    {
    	checkType(key, Enum.class);
    	EnumSet<E> set = EnumSet.allOf((Class<E>) enumDefault.getClass());
    	
    	// Matching ignores case and surrounding whitespace; an empty or unmatched value returns
    	// enumDefault.
    	String val = getImpl(key).trim();
    	for (E e : set)
    	{
    		if (e.toString().equalsIgnoreCase(val))
    		{
    			return e;
    		}
    	}
    	return enumDefault;
    }

    /**
     * Checks if the given setting has been defined for the given key
     *
     * @param key
     * @return True if the key is defined, false if not
     */
    public static boolean hasSetting(SettingName key)
    {
        // True only for keys loaded from file or set in this run, since defaults are not counted.
        return getSettings(key).containsKey(key.name()) && getSettings(key).get(key.name()) != null;
    }

    // -------------------------------------------------
    //---------------------- Helpers -----------------
    // -------------------------------------------------
    private static Properties getSettings(SettingName key)
    {
        return getSet(key).m_Settings;
    }

    private static Settings getSet(SettingName key)
    {
        switch (key.m_visibility)
        {
            case SYSTEM_PERMANENT:
                return SYSTEM;

            case CURRENT_USER_PERMANENT:
                return USER;

            case UNTIL_RESTART:
                return UNTIL_RESTART;

            default:
                throw new IllegalArgumentException("Unknown visibility type: " + key.m_visibility);
        }
    }

    private static void checkType(SettingName key, Class requestedType)
    {
        // Types must match exactly: a long setting can't be read with getDouble, and boolean.class
        // is not Boolean.class.
        if (!key.m_type.equals(requestedType))
        {
            throw new IllegalArgumentException("Setting " + key.name() + " is type " + key.m_type.getName()
                    + ", cannot handled as a " + requestedType.getName());
        }
    }

    private void writeImpl()
    {
        try
        {
            // A failed mkdirs is only logged, and the store below then fails and is logged too.
            // m_bDirty stays set after writing, so every later write() stores this file again.
            if (!m_location.getParentFile().exists() && !m_location.getParentFile().mkdirs())
            {
                Log.get().error("Failed to create destination directory for settings: " + m_location.getAbsolutePath());
            }
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(m_location)))
            {
                m_Settings.store(out, "");
            }
        }
        catch (Exception ex)
        {
            Log.get().error("An error occurred trying to save the ini file: " + ex.toString(), ex);
        }
    }

    /**
     * An accepted password stores the encrypted current user name as the AdvancedMode key. The
     * second accepted password adds ".BKIN", which isDevMode checks for. Any other password clears
     * the key. Settings are written in every case, and an encryption failure returns false.
     */
    public static boolean setAdvancedMode(String password)
    {
        try
        {
            if (password.equals(strADVANCED_PASSWORD))
            {
                set(SettingName.AdvancedMode, Encryption.encrypt(System.getProperty("user.name")));
                return true;
            }
            else if (password.equals("DEV_PASSWORD_PLACEHOLDER"))
            {
                set(SettingName.AdvancedMode, Encryption.encrypt(System.getProperty("user.name") + ".BKIN"));
                return true;
            }
            else
            {
                set(SettingName.AdvancedMode, "");
                return false;
            }
        }
        catch (Exception ex)
        {
            Log.get().error("Error encrypting advanced mode key.");
        }
        finally
        {
            write();
        }

        return false;
    }
    
    /**
     * The decrypted key must contain the current user name, so a key stored for a different name
     * does not apply.
     */
    public static boolean isAdvancedMode() 
    {
        return getAdvancedModeKey().contains(System.getProperty("user.name"));
    }

    public static boolean isDevMode()
    {
        return isAdvancedMode() && getAdvancedModeKey().endsWith(".BKIN");
    }
    
    /**
     * An empty key and a failed decryption both give "", which turns off advanced and dev mode.
     */
    private static String getAdvancedModeKey() 
    {
        String advancedMode = Settings.get(SettingName.AdvancedMode);
        if(advancedMode.isEmpty())
            return "";
        try 
        {
            return Encryption.decrypt(advancedMode);
        }
        catch (Exception ex)
        {
            Log.get().warn("Failed to decrypt advanced mode string.", ex);
            return "";
        }
    }
}

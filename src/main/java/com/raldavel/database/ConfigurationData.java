package com.raldavel.database;

/**
 * Menu name, serialized text and a sufficiency check for one configuration set.
 */
public interface ConfigurationData{
    /**
     * String which identifies this ConfigurationData.
     * 
     * @return The menu item name.
     */
    public String getMenuName();
    
    /**
     * String to be serialized for this ConfigurationData.
     * 
     * @return The data to serialize.
     */
    public String getInfoToSerialize();
    
    /**
     * Check whether the data set provides required information.
     *
     * @return True if the information is sufficient, otherwise false.
     */
    public boolean isValid();
}

package com.raldavel.database;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**A DatabaseConfigurer launches a Frame that can configure the database. Then, it returns configData that the
 * Database class can use for setting up the Database file.
 *
 * It needs to be separate from Database since Database needs to be able to create a new DatabaseConfigurer for
 * any Database instances.
 */
public interface DatabaseConfigurer {
    /**Launches a configuration dialog with this database configurer.*/
    public boolean configure(JDialog parent);
    public void configureDefault();
    public boolean configure(File directoryPath, boolean bBlockForUI);
    public boolean configure(JFrame parent);
    /**
     * The value returned here is later passed back to Database.configure to restore the previous
     * settings.
     */
    public ConfigurationData getCurrentConfiguration();    
    /**
     * Database.loadDatabase passes an absolute folder path as the serialized data.
     */
    public ConfigurationData createConfigFromSerialized(String serializedData);
}

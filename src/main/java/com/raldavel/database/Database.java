package com.raldavel.database;

import com.raldavel.database.impl.DiskDatabase;
import com.raldavel.database.impl.SQLDatabase;
import com.raldavel.resources.Strings;
import com.raldavel.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Database class handles reading/writing the patient data and loading/saving
 * exam and report files to the database.
 */
public abstract class Database {
    /**
     * Set by setActivePatientByID and reset to null by refreshPatientList. Null means there is no
     * active patient.
     */
    protected Patient m_activePatient = null;

    private ArrayList<DatabaseListener> m_alListeners = new ArrayList<DatabaseListener>();
    private static Database m_Singleton = null;

    /**Gets the current database instance, creating a DiskDatabase on first use.
     * Exits the application if the database cannot be loaded.
     *
     * @return The database instance
     */
    public static Database getDB() {
        // Created lazily on first use. If DiskDatabase construction fails, the process exits with
        // -1, so callers never get null back.
        if(m_Singleton==null){
            try{
                m_Singleton = new DiskDatabase();
            } catch(Exception ex){
                Log.get().error("Error loading database",ex);                
                Strings.showErrorMsg(null,"failed.db.load",ex);
                System.exit(-1);
            }
        }
        return m_Singleton;
    }

    protected Database(){
    } //must use getDB() to get an instance of the database;

    /**
     * Initialises the database to allow for getting/creating of patients
     */
    protected abstract void initDB();

    /**Clear the database of instantiated patients*/
    public abstract void clearDB();

    public abstract Patient newPatient();

    /**Creates (and saves) a new patient to the database. Pretty much guaranteed to need UI if overridden*/
    public abstract void createPatient(Patient pat, boolean forceUI) throws IOException;

    /**Imports an existing patient to the database. NOT guaranteed to need UI*/
    public abstract void importPatientToDatabase(Patient pat);

    /**
     * Updates a Patient. This WILL be called from a non-EDT thread if the user is adding an exported file to the database.
     * As such, ABSOLUTELY NO UI ELEMENTS MAY be used in implementing this.
     * @param pat The patient to update
     */
    public abstract void updatePatient(Patient pat) throws IOException;
    
    /**
     * Removes a Patient from wherever it is saved. DANGEROUS!
     * This WILL be called from a non-EDT thread if the user is adding an exported file to the database.
     * As such, ABSOLUTELY NO UI ELEMENTS MAY be used in implementing this.
     *
     * @param pat The patient to remove
     */
    public abstract void removePatient(Patient pat);

    /**Gets a list of all of the current (filesystem- or database-wise) patients in the database*/
    public abstract List<Patient> getListOfPatients();

    /**Get a patient from the list for a given patient ID. The patient MIGHT exist in the database still, even if we
     * return null. So be careful plz.
     * @param strID The patient's ID to search for.
     * @return The found patient, or null if we couldn't find one.*/
    public abstract Patient getPatientByID(String strID);

    /**
     * Gets a unique patient ID for the current database
     * @return A unique, empty patient ID
     */
    public abstract String getUniqueID();

    /**Configure the database for with the given configuration data that was returned from the Database config dialog.
     * Always saves settings to prefs. */
    public abstract void configure(ConfigurationData configData);

    /**Temporarily configure the database for with the given configuration data that was returned from the Database config dialog.
     * Does NOT save settings to prefs*/
    public abstract void temporaryConfigure(ConfigurationData configData);

    /**Gets the configurer that can configure the active database's configuration*/
    public abstract DatabaseConfigurer getConfigurer();

    /**Sets the active patient to be the one with the given ID (should be unmodifiable), or
     * sets it to null if we cannot find/do not have a patient with this ID.*/
    public void setActivePatientByID(String strPID){
        // Stays null when the current database has no patient with this ID.
        m_activePatient = getPatientByID(strPID);
    }

    /**Gets the current active patient, or return null if we have no current active patient*/
    public Patient getActivePatient(){
        return m_activePatient;
    }

    public void refreshPatientList(){
        // The active patient is cleared before initDB reloads the list, so it never points into
        // the old list. Listeners are told only after the reload.
        m_activePatient = null;
        initDB();        
        for(DatabaseListener dbl: m_alListeners){
            dbl.patientListChanged();
        }
    }

    /**Add a listener to patient changiness*/
    public void addDatabaseListener(DatabaseListener dbl){
        // Duplicate registrations are dropped, so a listener gets each event once.
        if(!m_alListeners.contains(dbl))
            m_alListeners.add(dbl);
    }

    /**Load an alternate database from the given path*/
    public static HashMap<Patient,List<DBFile>> loadDatabase(File pathDB){
        DatabaseConfigurer dbc = getDB().getConfigurer();
        // The current configuration is captured so it can be restored below.
        ConfigurationData origData = dbc.getCurrentConfiguration();
        
        try{
            // This switches the shared singleton to the database at pathDB. configure also saves
            // that location to prefs until the finally block restores it.
            getDB().configure(dbc.createConfigFromSerialized(pathDB.getAbsolutePath()));

            HashMap<Patient, List<DBFile>> hmRet = new HashMap<Patient,List<DBFile>>();
            for(Patient pat : getDB().getListOfPatients()){
                // The map is keyed by Patient, whose hashCode follows its sort string.
                hmRet.put(pat, pat.getFiles());
            }
            return hmRet;

        } finally{
            // Runs even if loading throws, so the primary database location is always put back.
            getDB().configure(origData);
        }
    }

    /**Load a DB file form a stored file
     */
    protected abstract DBFile convertToDBFile(File file);
    protected abstract Patient convertToPatient(File pathFolder);
    protected abstract File convertToFile(DBFile pat);

    
    /**
     * Allow for duplication of patient information when moving patients from one database to another
     * @param pat The patient to copy
     * @return A new patient holding the copied information
     */
    public Patient duplicate(Patient pat){
        // The copy is created by the active database's implementation, so its type matches the
        // destination database.
        Patient ret = newPatient();
        for(Patient.Field f: Patient.Field.values()){
            // Empty values are not copied. FULL_NAME is derived from the name fields, and
            // DATE_OF_BIRTH's string form is not parsed back, so both are skipped here.
            if(!pat.getValue(f).isEmpty() && f!=Patient.Field.FULL_NAME && f!=Patient.Field.DATE_OF_BIRTH)
                ret.setValue(f, pat.getValue(f));
        }
        // The birth date is copied as a Date, which setDateOfBirth truncates to midnight.
        ret.setDateOfBirth(pat.getDateOfBirth());
        return ret;
    }

    
    
    
    public static Patient loadPatient(File pathFolder) {
        return Database.getDB().convertToPatient(pathFolder);
    }
    
    public static DBFile loadFile(File file) {
        return Database.getDB().convertToDBFile(file);
    }
    
    public static DBFile loadFile(Path path) {
        return loadFile(path.toFile());
    }

    public static File toLocalFile(DBFile pat) {
        return Database.getDB().convertToFile(pat);
    }

    /**
     * Imports the given Patient into the primary database
     * @param patOther The patient to import
     * @return The imported patient, or null if it does not exist after the import
     */
    public static Patient importToDatabase(Patient patOther) {
        Patient newPat = Database.getDB().duplicate(patOther);
        Database.getDB().importPatientToDatabase(newPat);
        // The patient is re-fetched by ID, so the caller gets the database's own instance rather
        // than the pre-import copy.
        newPat = Database.getDB().getPatientByID(newPat.getValue(Patient.Field.ID));
        return (newPat!=null && newPat.exists())?newPat:null;
    }

    public static HashMap<String, List<String>> getModelsAndProtocols() {
        // A null result from SQLDatabase means fall back to DiskDatabase.
        HashMap<String,List<String>> ret = SQLDatabase.getModelsAndProtocols();
        if(ret!=null)
            return ret;
        return DiskDatabase.getModelsAndProtocols();
    }
}

package com.raldavel.database;

/**Implement this interface if you want to listen for changes to the database. */
public interface DatabaseListener {
    /**Fired when the underlying DatabaseLocation itself changed, one should reload all patients */
    public void databaseLocationChanged(); 
    /**Fired when the patient list changes. This means that patients were added/removed/their info updated*/
    public void patientListChanged();
    /**Fired when the given patient's info changes*/
    public void patientChanged(Patient p);
    
}

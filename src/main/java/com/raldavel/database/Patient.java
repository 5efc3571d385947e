package com.raldavel.database;

import com.raldavel.util.Arm;
import com.raldavel.util.ConfigCache;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A patient is a person from the database.
 */
public abstract class Patient implements Comparable{
    public enum Field{
        ID("id"),
        LAST_NAME("lname"),
        FIRST_NAME("fname"),
        FULL_NAME("full_name"),
        DATE_OF_BIRTH("dob"),
        HEIGHT("height"),
        WEIGHT("weight"),
        PATHOLOGY("pathology"),
        NOTES("notes"),
        STUDY("study"),
        PHYSICIAN("physician"),
        SEX("sex"),
        /**
         * toString returns the storage key, for example "lname" for LAST_NAME, not the enum name.
         */
        HANDEDNESS("internal_handedness");

        private String m_strKey;
        private Field(String str){
            m_strKey = str;
        }
        @Override
        public String toString(){
            return m_strKey;
        }
    }

    //Data immediately accessible on this object
    protected Date m_DOB = new Date();

    //Cached data
    protected String m_strSortString = "";

    /**
     * Selects whether or not the database that the patient belongs to exists or not
     * @return Whether the patient exists
     */
    public abstract boolean exists();

    /**Get all of the files the patient has made - not necessarily loaded until they are used though.
     * On error, returns an empty list*/
    public abstract List<DBFile> getFiles();

    /**
     * Gets the sessions of this patient
     * @return The list of sessions
     */
    public abstract List<ConfigCache> getSessions();

    /**Get all of the files matching the given filter - not necessarily loaded until they are used though.
     * On error, returns an empty list*/
    public abstract List<DBFile> getFiles(DBFile.DBFileFilter filter);

    /**Create a new blank DB file, with the given timestamp*/
    public abstract DBFile createNewFile(Date examTime);

    /**Create a new blank DB file, with the current time as timestamp*/
    public DBFile createNewFile(){
        return createNewFile(new Date());
    }

    /**
     * Import an existing file into the database with the given parent Patient, making a copy
     *  if necessary
     * @param dbfileOther The file to import
     * @return The imported file
     */
    public abstract DBFile importDBFile(DBFile dbfileOther);


    public void setValue(Field tag, String str){
        // This overload always saves immediately.
        setValue(tag,str,true);
    }

    public abstract void setValue(Field tag, String str, boolean saveImmediately);

    /**Gets a personal data value from the currently loaded patient data. Returns "" if no patient is there*/
    public String getValue(Field tag){
        if(Field.DATE_OF_BIRTH.equals(tag)){
            return m_DOB.toString();
        } else if(Field.FULL_NAME.equals(tag)){
            // When both name parts are empty, this still returns ", " rather than "".
            return getValue(Field.LAST_NAME)+", "+getValue(Field.FIRST_NAME);
        } else{
            // Subclasses supply the stored fields. Here every field other than DOB and FULL_NAME
            // reads as "".
            return "";
        }
    }

    /**Gets the handedness of the patient - returns Arm.NONE if no handedness info is set*/
    public Arm getHandedness(){
        return Arm.stringToArm(getValue(Field.HANDEDNESS));
    }

    public SEX getSex(){
        return SEX.stringToSex(getValue(Field.SEX));
    }

    public void setDateOfBirth(Date date){
        // Time of day is zeroed in the default time zone, so ages and comparisons depend only on
        // the calendar date.
        Calendar d = Calendar.getInstance();
        d.setTime(date);
        d.set(Calendar.MILLISECOND,0);
        d.set(Calendar.SECOND,0);
        d.set(Calendar.MINUTE,0);
        d.set(Calendar.HOUR_OF_DAY,0);
        m_DOB = d.getTime();
    }

    public Date getDateOfBirth(){
        return m_DOB;
    }

    public int getAge(){
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MILLISECOND,0);
        now.set(Calendar.SECOND,0);
        now.set(Calendar.MINUTE,0);
        now.set(Calendar.HOUR_OF_DAY,0);

        return getAgeAtTime(now);
    }
    
    public int getAgeWhenRecorded(DBFile dbf){
        Calendar examTime = Calendar.getInstance();
        examTime.setTime(dbf.getExamDateTime());
        return getAgeAtTime(examTime);
    }
    /**
     * Age counts completed years from year, month and day only. Example: born in March of year Y
     * and measured in February of Y+20 gives 20-1 = 19. Measured on the birthday itself gives 20.
     */
    public int getAgeAtTime(Calendar c){
        Calendar dob = Calendar.getInstance();
        dob.setTime(getDateOfBirth());

        int year1 = c.get(Calendar.YEAR);
        int year2 = dob.get(Calendar.YEAR);
        int age = year1-year2;

        int month1 = c.get(Calendar.MONTH);
        int month2 = dob.get(Calendar.MONTH);

        if (month2>month1){
            age--;
        }else if (month1==month2){
            int day1 = c.get(Calendar.DAY_OF_MONTH);
            int day2 = dob.get(Calendar.DAY_OF_MONTH);
            if(day2>day1){
                age--;
            }
        }
        return age;
    }

    public String getSortString(){
        if(m_strSortString.length()==0){
            // Built from the lowercased last name, first name and ID, separated by spaces.
            // Ordering and equality both use this string.
            m_strSortString = getValue(Field.LAST_NAME).toLowerCase()+" "+getValue(Field.FIRST_NAME).toLowerCase()+" "+getValue(Field.ID).toLowerCase();
        }
        return m_strSortString;
    }

    /**
     * Compares two patients together by their sort strings.
     * @param o The other patient
     * @return The string comparison of last name, then first name, then ID
     */
    @Override
    public int compareTo(Object o){
        return getSortString().compareTo(((Patient)o).getSortString());
    }

    public abstract Set<Field> getKeys();
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("Patient "+getSortString()+": ");
        for(Field key: getKeys()){
            sb.append("(");
            sb.append(key);
            sb.append("=");
            sb.append(getValue(key));
            sb.append(')');
        }
        return sb.toString();
    }


    /**
     * Equality is determined by the sort string (last name, first name and ID).
     * @param o The other object
     * @return Is the same patient
     */
    @Override
    public boolean equals(Object o){
        return o instanceof Patient && getSortString().equals(((Patient)o).getSortString());

    }

    @Override
    public int hashCode(){
        // The sort string is hashed. Patients that are equal by sort string share it, so they hash
        // alike.
        return getSortString().hashCode();
    }

}

package com.raldavel.database;

import com.raldavel.resources.Strings;

/**Common handling of a patient's sex: male, female, other or none*/
public enum SEX {
    MALE("male"),
    FEMALE("female"),
    OTHER("other"),
    NONE("");

    private String m_strName;
    private SEX(String name){
        m_strName = name;
    }

    @Override
    public String toString(){
        return m_strName;
    }
    public String getParamName(){
        return m_strName;
    }
    /**Gets the first letter of the string, converted to uppercase. Returns "" if NONE*/
    public String getShortName(){
        return m_strName.isEmpty()?"":m_strName.substring(0,1).toUpperCase();
    }
    /**Get the translated capitalized name of the sex*/
    public String getTranslatedName(){
        return Strings.getString(m_strName);
    }
    /**Get the opposite of the given sex (FEMALE for MALE, MALE for anything else)*/
    public static SEX opposite(SEX sex){
        // OTHER and NONE also map to MALE.
        return sex.equals(SEX.MALE)?SEX.FEMALE:SEX.MALE;
    }
    public static SEX stringToSex(String strSex){
        if(strSex==null)
            return SEX.NONE;
        // Matching uses only the first letter after lowercasing and trimming, so "Male", " m" and
        // "man" all give MALE. Empty or unrecognised input gives NONE.
        strSex = strSex.toLowerCase().trim();
        if(strSex.startsWith("m"))
            return MALE;
        else if(strSex.startsWith("f"))
            return FEMALE;
        else if(strSex.startsWith("o"))
            return OTHER;
        else
            return NONE;
    }
}

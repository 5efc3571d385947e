/*
 * Motion controller types, with parsing from a configuration string.
 */
package com.raldavel.database;

public enum ControllerType {
    ethercat,
    pmac;
    
    /**
     * Matching ignores case, so "ethercat" or "ecat" give ethercat and any other string gives
     * pmac.
     */
    public static ControllerType parseString(String type){
        if (type.equalsIgnoreCase("ethercat") || type.equalsIgnoreCase("ecat")){
            return ControllerType.ethercat;
        } else {
            return ControllerType.pmac;
        }            
    }
}

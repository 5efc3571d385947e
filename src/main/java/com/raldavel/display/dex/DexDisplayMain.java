/*
 * Entry point that starts the program by constructing a DexDisplayNEWTAWT frame.
 */
package com.raldavel.display.dex;

import java.lang.reflect.InvocationTargetException;

public class DexDisplayMain
{
    public static void main( String[] args ) throws InvocationTargetException, InterruptedException
    {
        new DexDisplayNEWTAWT();
    }

}

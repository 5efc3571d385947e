/*
 * Frame subclass whose main constructs one instance and prints any exception the constructor
 * throws; it adds nothing to Frame.
 */
package com.raldavel.display.dex;

import java.awt.Frame;

public class DexDisplayNEWTAWT extends Frame
{
    public static void main(String[] args)
    {
        try
        {
            new DexDisplayNEWTAWT();
        } catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    }

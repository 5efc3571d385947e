/*
 * Entry point whose main only creates an instance of this class, which declares no state of its
 * own.
 */
package com.raldavel.display.dex;

public class DexDisplayNEWT
{
    public static void main( String[] args )
    {
        new DexDisplayNEWT();
    }
}

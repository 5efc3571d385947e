/*
 * Declares a demo class that has no members.
 */
package com.raldavel.display.dex;

public class DemoFPS {
}

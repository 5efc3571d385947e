/*
 * Names the two normative-data variants, Standard and Athlete, as plain constants.
 */
package com.raldavel.normals;

public enum NormalVariants
{
    Standard, Athlete
}

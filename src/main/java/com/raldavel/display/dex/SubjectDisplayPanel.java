/*
 * JPanel subclass that adds no state or drawing of its own.
 */
package com.raldavel.display.dex;

import java.awt.Dimension;

import javax.swing.JPanel;

public class SubjectDisplayPanel extends JPanel
{
    SubjectDisplayPanel(Dimension dimension)
    {
        super();
    }
}

/*
 * Keeps a colour as a twelve-digit string holding opacity, red, green and blue, three digits each,
 * and converts it to and from Swing and JavaFX colours. The stored string is the only state: each
 * read converts it again rather than caching a colour object. A null colour is written as
 * 255000000000, which is opaque black. Strings shorter than twelve digits are left-padded with
 * zeros before the digits are read.
 */
package com.raldavel.exam.protocol.type;

import java.awt.Color;

public class StringColour {
    private String m_stringValue;

    public StringColour(String stringColour)
    {
        //	negative values fall back to the default colour
        if (TypeUtils.isValidInteger(stringColour))
        {
            // A negative integer string is replaced by opaque black; any other text is kept
            // exactly as given.
            if (Integer.parseInt(stringColour) < 0)
            {
                stringColour = "255000000000";
            }
        }
        m_stringValue = stringColour;
    }

    public StringColour(Color swingColour)
    {
        m_stringValue = getColourString(swingColour);
    }

    public StringColour(javafx.scene.paint.Color jfxColour)
    {
        m_stringValue = getColourString(jfxColour);
    }

    public String getStringValue()
    {
        return m_stringValue;
    }

    public javafx.scene.paint.Color getJFXColour()
    {
        return getJFXColourFromString(m_stringValue);
    }

    public Color getSwingColour()
    {
        return getSwingColourFromString(m_stringValue);
    }

    public void setValue(String colour)
    {
        m_stringValue = colour;
    }

    public void setValue(Color colour)
    {
        m_stringValue = getColourString(colour);
    }

    public void setValue(javafx.scene.paint.Color colour)
    {
        m_stringValue = getColourString(colour);
    }

    /*	colour is opacity,red,green,blue with three digits each, 255000000000 if unknown		*/
    public static javafx.scene.paint.Color getJFXColourFromString(String colour)
    {
        // A string under ten digits carries no opacity and stays fully opaque. For example, 255000
        // pads to 000000255000, which gives green 255 and alpha 1.0.
        boolean formated = false;
        double a = 1.0;
        if (colour.length() < 10)
        {
            formated = true;
        }
        while (colour.length() < 12)
        {
            colour = "0" + colour;
        }
        if (!formated)
        {
            // The alpha digits are scaled to the range 0 to 1, so 128255000000 gives alpha of
            // about 0.50 and red 255.
            a = Double.parseDouble(colour.substring(0, 3)) / 255.0;
        }
        int r = Integer.parseInt(colour.substring(3, 6));
        int g = Integer.parseInt(colour.substring(6, 9));
        int b = Integer.parseInt(colour.substring(9, 12));

        // Each colour channel above 255, such as 300, is clamped to 255.
        if (r > 255)
            r = 255;
        if (g > 255)
            g = 255;
        if (b > 255)
            b = 255;
        return javafx.scene.paint.Color.rgb(r, g, b, a);
    }

    /*	colour is opacity,red,green,blue with three digits each, 255000000000 if unknown		*/
    public static Color getSwingColourFromString(String colour)
    {
        try
        {
            boolean formated = false;
            int a = 255;
            // Same layout and padding rule as the JavaFX reader, except that alpha stays an int
            // from 0 to 255.
            if (colour.length() < 10)
            {
                formated = true;
            }
            while (colour.length() < 12)
            {
                colour = "0" + colour;
            }
            if (!formated)
            {
                a = Integer.parseInt(colour.substring(0, 3));
            }
            int r = Integer.parseInt(colour.substring(3, 6));
            int g = Integer.parseInt(colour.substring(6, 9));
            int b = Integer.parseInt(colour.substring(9, 12));

            if (r > 255)
                r = 255;
            if (g > 255)
                g = 255;
            if (b > 255)
                b = 255;
            return new Color(r, g, b, a);
        }
        catch (Exception e)
        {
            int x=0;
        }
        // Any parse failure, such as text that is not digits, ends here and returns null.
        return null;
    }

    public static String getColourString(javafx.scene.paint.Color jfxColour)
    {
        if (jfxColour == null)
        {
            return "255000000000";
        }
        // Each channel is truncated to a whole number from 0 to 255 and shifted into its
        // three-digit slot. Opacity 0.5 gives 127, so half-transparent pure red becomes
        // 127255000000.
        long a = 1000000000 * (long)(jfxColour.getOpacity() * 255);
        long r = 1000000 * (long)(jfxColour.getRed() * 255);
        long g = 1000 * (long)(jfxColour.getGreen() * 255);
        long b = (long)(jfxColour.getBlue() * 255);
        String buildString = Long.toString(a + r + g + b);
        // With alpha 0 the sum has at most nine digits, so zeros are added in front to reach
        // twelve.
        while (buildString.length() < 12)
        {
            buildString = "0" + buildString;
        }
        return buildString;
    }

    public static String getColourString(Color swingColour)
    {
        if (swingColour == null)
        {
            return "255000000000";
        }
        // For example, Color(10, 20, 30) with alpha 255 gives 255010020030.
        long a = 1000000000 * (long)swingColour.getAlpha();
        long r = 1000000 * (long)swingColour.getRed();
        long g = 1000 * (long)swingColour.getGreen();
        long b = (long)swingColour.getBlue();
        String buildString = Long.toString(a + r + g + b);
        while (buildString.length() < 12)
        {
            buildString = "0" + buildString;
        }
        return buildString;
    }

    public static void main(String[] args)
    {
        // Prints 111222111222 after a round trip through a JavaFX colour, which shows any drift
        // caused by scaling and truncation.
        javafx.scene.paint.Color jfxColor = new javafx.scene.paint.Color(0.302, 0.83, 0.1, 0.5);
        Color color = new Color(0.302f, 0.830f, 0.1f, 0.5f);

        StringColour strColor = new StringColour("111222111222");

        System.out.println(getColourString(getJFXColourFromString("111222111222")));
    }

}

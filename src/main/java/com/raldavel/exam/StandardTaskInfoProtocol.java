/*
 * Holds one protocol entry of a task block, read from indexed config keys. A regular entry pairs a
 * base protocol and its ep variant, each with a file and an optional license index. A legacy entry
 * keeps only a name and a file, so its ep file stays null and its license indexes stay 0.
 */
package com.raldavel.exam;

import com.raldavel.util.ConfigCache;

public class StandardTaskInfoProtocol
{
    private String m_strName;
    private String m_strFile;
    private int m_nLicenseIdx;

    private String m_strNameEP;
    private String m_strFileEP;
    private int m_nLicenseIdxEP;
    boolean m_bIsLegacy;

    /**
     * Reads "protocol{idx}_..." or "protocol_legacy{idx}_..." keys. Throws when both license
     * indexes are non-zero and differ; a zero on either side is allowed.
     */
    StandardTaskInfoProtocol( ConfigCache config, String group, int idx, boolean bLegacy )
    {
        // legacy protocols do not have an ep, or a license index
        m_bIsLegacy = bLegacy;
        if( m_bIsLegacy )
        {
            m_strName = config.get(group, "protocol_legacy" + idx + "_name").getString();
            m_strFile = config.get(group, "protocol_legacy" + idx + "_file").getString();
        }
        else
        {
            m_strName = config.get( group, "protocol" + idx + "_name" ).getString();
            m_strFile = config.get( group, "protocol" + idx + "_file" ).getString();
            if( config.get( group, "protocol" + idx + "_license" ) != null )
                m_nLicenseIdx = config.get(group, "protocol" + idx + "_license").getInt();

            m_strNameEP = config.get( group, "protocol_ep" + idx + "_name" ).getString();
            m_strFileEP = config.get(group, "protocol_ep" + idx + "_file").getString();
            if( config.get( group, "protocol_ep" + idx + "_license" ) != null )
                m_nLicenseIdxEP = config.get(group, "protocol_ep" + idx + "_license").getInt();

            if( m_nLicenseIdxEP != m_nLicenseIdx && m_nLicenseIdxEP != 0 && m_nLicenseIdx != 0 )
                throw new IllegalArgumentException( "EP and EXO tasks have different license index!" );
        }
    }

    public String getName()
    {
        return m_strName;
    }

    public boolean isLicensed()
    {
        return m_nLicenseIdx != 0 || m_nLicenseIdxEP != 0;
    }

    /**
     * Prefers the base index and falls back to the ep index, so 0 and 3 gives 3.
     */
    public int getLicenseIndex()
    {
        return m_nLicenseIdx != 0 ? m_nLicenseIdx : m_nLicenseIdxEP;
    }

    /**
     * For legacy entries the ep file is null.
     */
    public String getFileName( boolean bEP )
    {
        if( bEP )
            return m_strFileEP;
        return m_strFile;
    }

    public boolean protocolMatch( String dtpName )
    {
        // The ".dtp" suffix check ignores case. For example, "Reaching" becomes "Reaching.dtp",
        // which is then compared ignoring case.
        if( !dtpName.toLowerCase().endsWith( ".dtp" ) )
            dtpName += ".dtp";

        // The null check covers legacy entries, which have no ep file.
        return dtpName.equalsIgnoreCase( m_strFile ) || ( m_strFileEP != null && dtpName.equalsIgnoreCase( m_strFileEP ));
    }
}

/*
 * Robot hardware types are described by four flags (exo, NHP, PMAC, standing) and an optional
 * basic class; entries whose basic class is null act as the groups, and the rest are concrete
 * types. getRobotType maps a flag combination to a concrete type, and getBasicClass maps a type to
 * its group.
 */
package com.raldavel.database;

/**
 * Robot hardware types. Entries with a basic class are the concrete types; the others are the basic classes.
 */
public enum RobotType {
    EP(false,false,true,false,null),
    STANDING(false,false,true,true,null),
    NHP(true,true,true,false,null),
    EXO(true,false,true,false,null),

    HUMAN_EXO_CLASSIC(true,false,true,false,EXO),
    HUMAN_EXO_UTS(true,false,false,false,EXO),
    NHP_EXO_CLASSIC(true,true,true,false,NHP),
    NHP_EXO_UTS_PMAC(true,true,true,false,NHP),
    NHP_EXO_UTS_ECAT(true,true,false,false,NHP),

    EP_PMAC(false,false,true,false,EP),
    EP_ECAT(false,false,false,false,EP),
    EP_STANDING_PMAC(false,false,true,true,STANDING),
    EP_STANDING_ECAT(false,false,false,true,STANDING)
    ;

    private RobotType m_basicClass;
    private boolean  m_bIsExo;
    private boolean  m_bIsNHP;
    private boolean  m_bIsPMAC;

    private boolean m_bIsStanding = false;

    /**Gets the first concrete robot type matching the given flags*/
    public static RobotType getRobotType(boolean bIsExo, boolean bIsNHP, boolean bIsPMAC, boolean bIsStanding){
        for(RobotType type: RobotType.values()){
            // Groups are skipped even when their flags match, so (false,false,true,false) passes
            // over EP and yields EP_PMAC.
            if(type.m_basicClass==null)
                continue;
            // The first match in declaration order wins, so (true,true,true,false) yields
            // NHP_EXO_CLASSIC ahead of NHP_EXO_UTS_PMAC, which has the same flags.
            if(type.m_bIsExo == bIsExo && type.m_bIsNHP == bIsNHP && type.m_bIsPMAC == bIsPMAC && type.m_bIsStanding == bIsStanding)
                return type;
        }
        // Reached for combinations no concrete entry has, such as exo together with standing.
        throw new IllegalArgumentException("Cannot determine robot type from the given information.");
    }
    private RobotType(boolean isExo, boolean isNHP, boolean isPMAC, boolean isStanding, RobotType basicClass){
        m_basicClass = basicClass;
        m_bIsExo = isExo;
        m_bIsNHP = isNHP;
        m_bIsPMAC = isPMAC;
        m_bIsStanding = isStanding;
    }
    

    public RobotType getBasicClass(){
        // A group has no basic class of its own and returns itself.
        return m_basicClass==null?this:m_basicClass;
    }

    public boolean isExo(){
        return m_bIsExo;
    }
    public boolean isEP(){
        return !m_bIsExo;
    }
    public boolean isNHP(){
        return m_bIsNHP;
    }
    public boolean isPMAC(){
        return m_bIsPMAC;
    }
    public boolean isECAT(){
        return !m_bIsPMAC;
    }
    public boolean isStanding(){
        return m_bIsStanding;
    }
    public boolean isSeated(){
        return !m_bIsStanding;
    }
}

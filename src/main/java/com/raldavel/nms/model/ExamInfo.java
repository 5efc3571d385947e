package com.raldavel.nms.model;

/**
 * Class to hold exam information.
 */
public class ExamInfo
{
	/**
	 * Kept in step with the four robot booleans below; only one of them can be set.
	 */
	public enum ExamRobot
	{	
		ep_sit,
		ep_stand,
		exo_classic,
		exo_uts,
	}
	String m_KSTType;
	String m_strProtocol;;
	double m_Age;
	private boolean m_bIsMale = false;
	
	boolean m_bIsEPSitting = false;
	boolean m_bIsEPStanding = false;
	boolean m_bIsExoClassic = false;
	boolean m_bIsExoUTS = false;
	ExamRobot m_robot;
	private boolean m_bIsDomArmRight = false;
	private boolean m_bIsExamRightArm = false;
	boolean m_bIsCustomTask = false;
	
	// The following fields track which settings have been made, to make sure all 
	// fields have been set.
	private boolean m_bIsSexSet = false;
	private boolean m_bIsRobotSet = false;
	private boolean m_bIsDomSet = false;
	private boolean m_bIsArmSet = false;
	private boolean m_bIsCustomTaskSet = false;
	
	/**
	 * Defaults to 1 and is not checked by verifySettings.
	 */
	private int m_nTotalTrials = 1;
	
	
	/**
	 * Constructor.
	 */
	public ExamInfo(String kstType, String protocol, double age)
	{
		m_KSTType = kstType;
		m_strProtocol = protocol;
		m_Age = age;
	}

	/**
	 * Function to verify we had each of the needed settings loaded into the exam info.
	 */
	void verifySettings()
	{
		// Throws on the first call where any group was never set, listing which groups were set
		// and which were not.
		if(!(m_bIsSexSet && m_bIsRobotSet && m_bIsDomSet && m_bIsArmSet && m_bIsCustomTaskSet))
		{
			String msg = String.format("sex set=%b, robot set=%b, dom arm set=%b, exam arm set=%b, is custom set=%b", 
					m_bIsSexSet, m_bIsRobotSet, m_bIsDomSet, m_bIsArmSet, m_bIsCustomTaskSet);
			throw new IllegalArgumentException("Failed to setup exam info completely. " + msg);
		}
	}
	
	/**
	 * Builds an Exam Info for the side that is the same as the dominant arm
	 * which is necessary to do inter-limb testing.
	 */
	public ExamInfo createForInterLimbDom()
	{
		// The copy has no exam arm yet, so setting it here cannot trip the "more than once" guard.
		ExamInfo right = copy();
		if(right.m_bIsDomArmRight)
			right.setRightArmExam();
		else
			right.setLeftArmExam();
		return right;
	}
	
	/**
	 * Builds an Exam Info for the side that is not the same as the dominant arm
	 * which is necessary to do inter-limb testing.
	 */
	public ExamInfo createForInterLimbNDom()
	{
		ExamInfo right = copy();
		if(right.m_bIsDomArmRight)
			right.setLeftArmExam();
		else
			right.setRightArmExam();
		return right;
	}
	
	/**
	 * Builds an Exam Info for matching the exam side and with a separate age.
	 */
	public ExamInfo copy(double newAge)
	{
		// Unlike the other copies, this one keeps the exam arm of this instance.
		ExamInfo copy = copy();
		copy.m_Age = newAge;
		if(m_bIsExamRightArm)
			copy.setRightArmExam();
		else
			copy.setLeftArmExam();
		return copy;
	}
	
	/**
	 * Builds an Exam Info that matches this one, without the exam arm set.
	 */
	private ExamInfo copy()
	{
		ExamInfo copy = new ExamInfo(this.m_KSTType, this.m_strProtocol, this.m_Age);
		if(m_bIsMale)		copy.setMale();
		else						copy.setFemale();
		if(m_bIsEPSitting)		copy.setEPSitting();
		else if(m_bIsExoUTS)	copy.setExoUTS();
		else if(m_bIsExoClassic)	copy.setExoClassic();
		else if(m_bIsEPStanding)	copy.setEPStand();
		if(m_bIsDomArmRight)	copy.setDomArmRight(); 
		else							copy.setDomArmLeft();
		copy.setIsCustomTask(m_bIsCustomTask);
		copy.setTrialsCounts(m_nTotalTrials);
		return copy;
	}


	/**
	 * Method for setting the robot as the EP with the subject sitting.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setEPSitting()
	{
		// Setting the robot a second time to the same type is allowed; choosing a different type
		// throws.
		if(m_bIsRobotSet && (!m_bIsEPSitting))
			throw new IllegalArgumentException("Setting robot more than once!");
		else
		{
			m_bIsEPSitting = true;
			m_bIsRobotSet = true;
			m_robot = ExamRobot.ep_sit;
		}
		return this;
	}

	/**
	 * Method for setting the robot as the classic Exo.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setExoClassic()
	{
		if(m_bIsRobotSet && (!m_bIsExoClassic))
			throw new IllegalArgumentException("Setting robot more than once!");
		else
		{
			m_bIsExoClassic = true;
			m_bIsRobotSet = true;
			m_robot = ExamRobot.exo_classic;
		}
		return this;
	}

	/**
	 * Method for setting the robot as the UTS Exo.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setExoUTS()
	{
		if(m_bIsRobotSet && (!m_bIsExoUTS))
			throw new IllegalArgumentException("Setting robot more than once!");
		else
		{
			m_bIsExoUTS = true;
			m_bIsRobotSet = true;
			m_robot = ExamRobot.exo_uts;
		}
		return this;
	}

	
	/**
	 * Method for settings the robot as the EP with the subject standing.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setEPStand()
	{
		if(m_bIsRobotSet && (!m_bIsEPStanding))
			throw new IllegalArgumentException("Setting robot more than once!");
		else
		{
			m_bIsEPStanding = true;
			m_bIsRobotSet = true;
			m_robot = ExamRobot.ep_stand;
		}
		return this;
	}
	
	
	/**
	 * Method for setting the subject as male.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setMale()
	{
		if(m_bIsSexSet && (!m_bIsMale))
			throw new IllegalArgumentException("Setting subject sex more than once!");
		else
		{
			m_bIsMale = true;
			m_bIsSexSet = true;
		}
		return this;
	}
	
	
	/**
	 * Method for setting the subject as female.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setFemale()
	{
		if(m_bIsSexSet && (m_bIsMale))
			throw new IllegalArgumentException("Setting subject sex more than once!");
		else
		{
			m_bIsMale = false;
			m_bIsSexSet = true;
		}
		return this;
	}
	
	
	/**
	 * Method for setting the subject's dominant arm as right.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setDomArmRight()
	{
		if(m_bIsDomSet && (!m_bIsDomArmRight))
			throw new IllegalArgumentException("Setting subject handedness more than once!");
		else
		{
			m_bIsDomArmRight = true;
			m_bIsDomSet = true;
		}
		return this;
	}
	
	
	/**
	 * Method for setting the subject's dominant arm as left.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setDomArmLeft()
	{
		if(m_bIsDomSet && (m_bIsDomArmRight))
			throw new IllegalArgumentException("Setting subject handedness more than once!");
		else
		{
			m_bIsDomArmRight = false;
			m_bIsDomSet = true;
		}
		return this;
	}
	
	
	/**
	 * Method for setting the arm being used in the exam as right.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setRightArmExam()
	{
		if(m_bIsArmSet && (!m_bIsExamRightArm))
			throw new IllegalArgumentException("Setting exam arm more than once!");
		else
		{
			m_bIsExamRightArm = true;
			m_bIsArmSet = true;
		}
		return this;
	}
	
	
	/**
	 * Method for setting the arm being used in the exam as left.
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setLeftArmExam()
	{
		if(m_bIsArmSet && m_bIsExamRightArm)
			throw new IllegalArgumentException("Setting exam arm more than once!");
		else
		{
			m_bIsExamRightArm = false;
			m_bIsArmSet = true;
		}
		return this;
	}

	
	/**
	 * Method for setting whether a standard exam is a custom standard.
	 * @param bCustom	boolean for whether this is a custom standard or not
	 * @return This exam info object to chain calls
	 */
	public ExamInfo setIsCustomTask(boolean bCustom)
	{
		// Unlike the other setters, this one may be changed freely after it has been set.
		m_bIsCustomTask = bCustom;
		m_bIsCustomTaskSet = true;
				
		return this;
	}
	
	/**
	 * Method for indicating if this is a custom standard or not.
	 * @return True if this is a custom standard and false otherwise
	 */
	public boolean isCustomStandard()
	{
		// Reading before setIsCustomTask has been called throws rather than returning a default.
		if (!m_bIsCustomTaskSet)
		{
			throw new IllegalArgumentException("Custom standard boolean not set.");
		}
		
		return m_bIsCustomTask;
	}
	
	public void setTrialsCounts(int nTotalTrials)
	{
		m_nTotalTrials = nTotalTrials;
	}
	
	
	// Accessors
	String getProtocol(){ return m_strProtocol; }
	double getAge() { return m_Age; }
	/**
	 * Each coefficient below is an indicator: 1.0 when the condition holds, otherwise 0.0.
	 */
	double getEPCoefficient(){ return m_bIsEPSitting?1.0:0.0; }
	double getExoClassicCoefficient(){ return m_bIsExoClassic?1.0:0.0; }
	double getExoUTSCoefficient(){ return m_bIsExoUTS?1.0:0.0; }
	double getStandingCoefficient(){ return m_bIsEPStanding?1.0:0.0; }
	double getMaleCoefficient(){ return m_bIsMale?1.0:0.0; }
	/**
	 * 1.0 when the exam arm is the dominant arm; for example, right dominant with a right arm exam
	 * gives 1.0, with a left arm exam 0.0.
	 */
	double getIsDomArmCoefficient(){ return m_bIsDomArmRight==m_bIsExamRightArm?1.0:0.0; }
	double getIsRightHanded(){ return m_bIsDomArmRight?1.0:0.0; }
	boolean isRightHanded(){ return m_bIsDomArmRight; }
	
	double getTotalTrials()
	{
		return m_nTotalTrials;
	}
}

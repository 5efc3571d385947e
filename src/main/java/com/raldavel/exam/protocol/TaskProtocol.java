/*
 * Holds one task protocol's settings: descriptive text, hand and gaze feedback modes, pause
 * behaviour, data rate, random seed, frames of reference, several matrix tables and a map of extra
 * tag/value pairs. Every setter returns the object itself, so calls can be chained. The hand, gaze
 * and pause setters that take an int pick the enum constant by position, which equals that
 * constant's getIntVal, while the int data-rate setter matches the rate value. The nested enums
 * pair each constant with a number and a label read through Strings, and findTitle turns a label
 * back into a constant. Subclasses supply the image provider and decide whether the information is
 * complete.
 */
package com.raldavel.exam.protocol;

import com.raldavel.exam.protocol.matrix.AnalogInputMatrix;
import com.raldavel.exam.protocol.matrix.BlockTableMatrix;
import com.raldavel.exam.protocol.matrix.LoadTableMatrix;
import com.raldavel.exam.protocol.matrix.TPTableMatrix;
import com.raldavel.exam.protocol.matrix.TargetTableMatrix;
import com.raldavel.exam.protocol.type.TargetFrameOfReference;
import com.raldavel.exam.protocol.type.TaskWideParameters;
import com.raldavel.resources.Strings;
import com.raldavel.util.io.ImageProvider;
import com.raldavel.util.resources.Version;

import java.io.File;
import java.util.HashMap;

public abstract class TaskProtocol {

	/**
	 * Each constant's number equals its position in values(), which the int setters below rely on;
	 * labels and descriptions are read through Strings once, when the enum is first loaded.
	 */
	public static enum GAZE_FEEDBACK_MODE {
		OFF(0, Strings.getString("protocol.gaze.off"), Strings.getString("protocol.gaze.off.desc")), 
		ON(1, Strings.getString("protocol.gaze.on"), Strings.getString("protocol.gaze.on.desc")), 
		PROGRAM_CONTROLLED(2, Strings.getString("protocol.gaze.program.controlled"), Strings.getString("protocol.gaze.program.controlled.desc"));

		private int m_intVal;
		private String m_label;
		private String m_description;

		private GAZE_FEEDBACK_MODE(int value, String label, String description) {
			m_intVal = value;
			m_label = label;
			m_description = description;
		}

		public int getIntVal() {
			return m_intVal;
		}
		public String getLabel() {
			return m_label;
		}
		public String getDescription() {
			return m_description;
		}

		/**
		 * Matches the label ignoring case and returns null when nothing matches, including for a
		 * null argument; because labels come from Strings, the text to pass depends on what
		 * Strings returns.
		 */
		public static GAZE_FEEDBACK_MODE findTitle(String val) {
			for (GAZE_FEEDBACK_MODE v : values()) {
				if (v.getLabel().equalsIgnoreCase(val))
					return v;
			}
			return null;
		}



	}

	/**
	 * Numbers 0 to 4 follow declaration order, so setHandFeedbackMode(int) can index values()
	 * directly.
	 */
	public static enum HAND_FEEDBACK_MODE {
		NONE(0, Strings.getString("protocol.hand.none"), Strings.getString("protocol.hand.none.desc")), 
		DOMINANT(1, Strings.getString("protocol.hand.dominant"), Strings.getString("protocol.hand.dominant.desc")), 
		NON_DOMINANT(2, Strings.getString("protocol.hand.non.dominant"), Strings.getString("protocol.hand.non.dominant.desc")), 
		BOTH_HANDS(3, Strings.getString("protocol.hand.both"), Strings.getString("protocol.hand.both.desc")), 
		TASK_CONTROLLED(4, Strings.getString("protocol.hand.task"), Strings.getString("protocol.hand.task.desc"));
		
		private int m_intVal;
		private String m_label;
		private String m_description;
		
		private HAND_FEEDBACK_MODE(int value, String label, String description) {
			m_intVal = value;
			m_label = label;
			m_description = description;
		}
		
		public int getIntVal() {
			return m_intVal;
		}
		public String getLabel() {
			return m_label;
		}
		public String getDescription() {
			return m_description;
		}
		
		/**
		 * Same case-insensitive label lookup as the gaze enum; null means no label matched.
		 */
		public static HAND_FEEDBACK_MODE findTitle(String val) {
			for (HAND_FEEDBACK_MODE v : values()) {
				if(v.getLabel().equalsIgnoreCase(val)) return v;
			}
			return null;
		}
		
		
		
	}

	/**
	 * lookups fall back to HZ_1000 when nothing matches
	 */
	public static enum DATA_RATE {
		HZ_1000(0, 1000, Strings.getString("protocol.data.1000")), 
		HZ_200(1, 200, Strings.getString("protocol.data.200")), 
		HZ_50(2, 50, Strings.getString("protocol.data.50"));

		private int m_rate;
		private int m_comboIndex;
		private String m_label;

		/**
		 * The combo index and the rate are separate numbers: HZ_200 has combo index 1 but rate
		 * 200, so pick the lookup that matches the value you hold.
		 */
		private DATA_RATE(int comboIndex, int dataRate, String label) {
			m_comboIndex = comboIndex;
			m_rate = dataRate;
			m_label = label;
		}

		public int getDataRateInt() {
			return m_rate;
		}
		
		public String getLabel() {
			return m_label;
		}

		public int getComboIndex() {
			return m_comboIndex;
		}

		/**
		 * Gives the bare rate, e.g. "50" for HZ_50, not the constant name, so string conversion
		 * yields a number.
		 */
		@Override
		public String toString() {
			return Integer.toString(m_rate);
		}
		
		public static DATA_RATE getRateByComboIndex(int index) {
			for (DATA_RATE rate : values()) {
				if (rate.getComboIndex() == index) return rate;
			}
			return DATA_RATE.HZ_1000;
		}
		/**
		 * Matches on the rate value; getByIntRate(500) finds no match and returns HZ_1000.
		 */
		public static DATA_RATE getByIntRate(int rateInt) {
			for (DATA_RATE rate : values()) {
				if (rate.getDataRateInt() == rateInt) return rate;
			}
			return DATA_RATE.HZ_1000;
		}

	}

	/**
	 * Numbers 0 to 5 follow declaration order, the same rule setPauseBehaviour(int) relies on.
	 */
	public static enum PAUSE_BEHAVIOR {
		PAUSE_AT_NEXT_TRIAL(0, Strings.getString("protocol.pause.pause.next"), Strings.getString("protocol.pause.pause.next.desc")), 
		SKIP_TO_NEXT_TRIAL(1, Strings.getString("protocol.pause.skip"), Strings.getString("protocol.pause.skip.desc")), 
		REPEAT_TRIAL_NOW(2, Strings.getString("protocol.pause.repeat.now"), Strings.getString("protocol.pause.repeat.now.desc")), 
		REPEAT_TRIAL_LATER(3, Strings.getString("protocol.pause.repeat.later"), Strings.getString("protocol.pause.repeat.later.desc")), 
		RESUME_CURRENT_TRIAL(4, Strings.getString("protocol.pause.resume"), Strings.getString("protocol.pause.resume.desc")),
		DISABLE_PAUSE_FEATURE(5, Strings.getString("protocol.pause.disable"), Strings.getString("protocol.pause.disable.desc"));

		private int m_intVal;
		private String m_label;
		private String m_description;

		private PAUSE_BEHAVIOR(int value, String label, String description) {
			m_intVal = value;
			m_label = label;
			m_description = description;
		}

		public int getIntVal() {
			return m_intVal;
		}

		public String getLabel() {
			return m_label;
		}

		public String getDescription() {
			return m_description;
		}

		/**
		 * Returns null for an unknown or null label.
		 */
		public static PAUSE_BEHAVIOR findTitle(String val) {
			for (PAUSE_BEHAVIOR v : values()) {
				if (v.getLabel().equalsIgnoreCase(val))
					return v;
			}
			return null;
		}

	}

	/**
	 * Each new protocol starts at the analysis version reported by Version until setVersion
	 * replaces it.
	 */
	private double m_version = Version.getAnalysisVersionAsFloat();
	private String m_name;
	private String m_lastModifiedDate;

	private String m_instructions;
	private String m_video;
	private String m_code;
	private String m_description;

	private HAND_FEEDBACK_MODE m_handFeedbackMode;
	private GAZE_FEEDBACK_MODE m_gazeFeedbackMode;

	private PAUSE_BEHAVIOR m_pauseBehaviour;

	/**
	 * A Boolean rather than boolean, so it stays null until set and getRepeatTrialFlag can return
	 * null.
	 */
	private Boolean m_bRepeatTrialFlag;
	/**
	 * Trial Randomizer
	 */
	private int m_randomSeed;

	private DATA_RATE m_dataRate;

	private TargetFrameOfReference m_targetFOR_ep;
	private TargetFrameOfReference m_targetFOR_exo;

	private TargetTableMatrix m_targetTable;
	private LoadTableMatrix m_loadTable;
	private TPTableMatrix m_TPTable;

	private TaskWideParameters m_taskWideParameters;
	private BlockTableMatrix m_blockTable;

	private AnalogInputMatrix m_analogInputs;

	/**
	 * Extra tag/value pairs; a repeated tag keeps only the last value given to addUnknownTag.
	 */
	private HashMap<String, String> m_hmUnknownTags = new HashMap<String, String>();


	public TaskProtocol addUnknownTag(String tag, String value){
		m_hmUnknownTags.put(tag,value);
		return this;		
	}


	public TaskProtocol setVersion(double version) {
		m_version = version;
		return this;		
	}

	public TaskProtocol setName(String name) {
		m_name = name;
		return this;		
	}

	public TaskProtocol setLastModifiedDate(String lastModifiedDate) {
		m_lastModifiedDate = lastModifiedDate;
		return this;
	}

	public TaskProtocol setInstructions(String instructions) {
		m_instructions = instructions;
		return this;
	}
	/**
	 * A non-empty default wins over the given text, and null becomes an empty string. Text wrapped
	 * as u"..." loses its first two characters and its last one, then each two-character sequence
	 * backslash-n becomes a real newline: u"Reach\nHold" becomes Reach, a line break, then Hold.
	 */
	public TaskProtocol setInstructionsFromXML(String instructions, String defaultInstructions) {
		m_instructions = (defaultInstructions != null && ! defaultInstructions.isEmpty()) ? defaultInstructions 
				:  instructions != null ? instructions : "";
				if (! m_instructions.isEmpty()){
					// strip a u"..." string wrapper
					if ( m_instructions.startsWith("u\"")){
						m_instructions = m_instructions.substring(2, m_instructions.length()-1);
					}
					m_instructions = m_instructions.replace("\\n", "\n");
				}
				return this;		
	}

	public TaskProtocol setVideo(String video) {
		m_video=video;
		return this;
	}

	public TaskProtocol setCode(String code) {
		m_code=code;
		return this;
	}

	public TaskProtocol setDescription(String description) {
		m_description=description;		
		return this;
	}

	public TaskProtocol setHandFeedbackMode(HAND_FEEDBACK_MODE handFeedbackMode) {
		m_handFeedbackMode = handFeedbackMode;
		return this;
	}

	/**
	 * Indexes values() by position, which equals getIntVal for every constant; a value outside 0
	 * to 4, including the -1 that getHandFeedbackInteger reports for an unset mode, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public TaskProtocol setHandFeedbackMode(int val) {
		setHandFeedbackMode(HAND_FEEDBACK_MODE.values()[val]);
		return this;
	}

	public TaskProtocol setGazeFeedbackMode(GAZE_FEEDBACK_MODE gazeFeedbackMode) {
		m_gazeFeedbackMode = gazeFeedbackMode;
		return this;
	}

	/**
	 * A null argument leaves the current mode unchanged; other values index values() as in
	 * setHandFeedbackMode(int), with a valid range of 0 to 2.
	 */
	public TaskProtocol setGazeFeedbackMode(Integer val) {
		if (val != null){
			setGazeFeedbackMode(GAZE_FEEDBACK_MODE.values()[val.intValue()]);
		}
		return this;
	}

	public TaskProtocol setPauseBehaviour(PAUSE_BEHAVIOR pauseBehaviour) {
		m_pauseBehaviour = pauseBehaviour;
		return this;
	}

	/**
	 * Valid range 0 to 5; the index is the constant's position, equal to its getIntVal.
	 */
	public TaskProtocol setPauseBehaviour(int val) {
		setPauseBehaviour(PAUSE_BEHAVIOR.values()[val]);
		return this;
	}

	public TaskProtocol setRepeatTrialFlag( Boolean bRepeatTrialFlag) {
		m_bRepeatTrialFlag = bRepeatTrialFlag;
		return this;
	}

	public TaskProtocol setRandomSeed(int randomSeed) {
		m_randomSeed = randomSeed;
		return this;
	}
	
	public TaskProtocol setDataRate(DATA_RATE dataRate) {
		m_dataRate = dataRate;
		return this;
	}
	
	/**
	 * Takes the rate itself (1000, 200 or 50), not the combo index; any other value stores
	 * HZ_1000.
	 */
	public TaskProtocol setDataRate(int dataRate) {
		return setDataRate(DATA_RATE.getByIntRate(dataRate));
	}

	public TaskProtocol setExoFOR(TargetFrameOfReference exoFOR) {
		m_targetFOR_exo = exoFOR;
		return this;
	}

	public TaskProtocol setEPFOR(TargetFrameOfReference epFOR) {
		m_targetFOR_ep = epFOR;
		return this;
	}

	public TaskProtocol setTargetTable(TargetTableMatrix matrix) {
		m_targetTable = matrix;
		return this;
	}

	public TaskProtocol setLoadTable(LoadTableMatrix matrix) {
		m_loadTable = matrix;
		return this;
	}

	public TaskProtocol setTPTable(TPTableMatrix matrix) {
		m_TPTable = matrix;
		return this;
	}

	public TaskProtocol setTaskWideParameters(TaskWideParameters matrix) {
		m_taskWideParameters = matrix;
		return this;
	}

	public TaskProtocol setBlockTable(BlockTableMatrix matrix) {
		m_blockTable = matrix;
		return this;
	}

	public TaskProtocol setAnalogInputs(AnalogInputMatrix matrix) {
		m_analogInputs = matrix;
		return this;
	}

	/**
	 * Returns the map this object holds, so changes made through it change this protocol's tags.
	 */
	public HashMap<String, String> getUnknownTags() {		
		return m_hmUnknownTags;
	}

	
	public double getVersion() {
		return m_version;
	}


	public String getName() {
		return m_name;
	}
	
	public String getLastModifiedDate() {
		return m_lastModifiedDate;
	}

	/**
	 * Never returns null: an unset value reads as an empty string.
	 */
	public String getInstructions() {
		return (m_instructions == null) ? "" : m_instructions;
	}

	public String getVideo() {
		return m_video;
	}

	public String getCode() {
		return m_code;
	}

	public String getDescription() {
		return m_description;		
	}

	public HAND_FEEDBACK_MODE getHandFeedbackMode() {
		return m_handFeedbackMode;
	}


	/**
	 * Gives -1 when no mode has been set, otherwise the constant's number.
	 */
	public int getHandFeedbackInteger() {
		return m_handFeedbackMode == null ? -1 : m_handFeedbackMode.getIntVal(); 
	}


	public GAZE_FEEDBACK_MODE getGazeFeedbackMode() {
		return m_gazeFeedbackMode;
	}

	/**
	 * Gives -1 when unset, as for the hand mode.
	 */
	public int getGazeFeedbackInteger() {
		return m_gazeFeedbackMode == null ? -1 : m_gazeFeedbackMode.getIntVal(); 
	}

	public PAUSE_BEHAVIOR getPauseBehaviour() {
		return m_pauseBehaviour;
	}

	/**
	 * Gives -1 when unset, as for the hand mode.
	 */
	public int getPauseBehaviourInteger() {
		return m_pauseBehaviour == null ? -1 : m_pauseBehaviour.getIntVal(); 
	}

	public Boolean getRepeatTrialFlag() {
		return m_bRepeatTrialFlag;
	}


	public int getRandomSeed() {
		return m_randomSeed;
	}

	/**
	 * Null until a setter runs; the int setter can only store one of the three constants.
	 */
	public DATA_RATE getDataRate() {
		return m_dataRate;
	}

	public TargetFrameOfReference getExoFOR() {
		return m_targetFOR_exo;
	}

	public TargetFrameOfReference getEPFOR() {
		return m_targetFOR_ep;
	}

	public TargetTableMatrix getTargetTable() {
		return m_targetTable;
	}

	public LoadTableMatrix getLoadTable() {
		return m_loadTable;
	}
	public TPTableMatrix getTPTable() {
		return m_TPTable;
	}
	public TaskWideParameters getTaskWideParameters() {
		return m_taskWideParameters;
	}

	public BlockTableMatrix getBlockTable() {
		return m_blockTable;
	}

	public AnalogInputMatrix getAnalogInputs() {
		return m_analogInputs;
	}

	/**
	 * Each subclass supplies its own image provider.
	 */
	public abstract ImageProvider getImageProvider();

	/**
	 * Defaults for subclasses: overwriting is allowed, and no overwrite location is given, so null
	 * is returned.
	 */
	public boolean canOverwrite() {
		return true;
	}
	public File getOverwriteLocation() {
		return null;
	}
	/**
	 * Each concrete protocol decides what counts as complete.
	 */
	public abstract  boolean containCompleteInformation();
}

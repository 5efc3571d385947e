/*
 * Models where a target's coordinates are measured from: a frame type tied to a robot kind, an
 * optional arm, up to two integers and an x-inversion flag. Instances are built directly, from a
 * bracketed list string through handleStringInput, or from a ParameterGroup. The group path
 * prefers the list entry and otherwise matches an older sentence format against regular
 * expressions. getOutputString writes the list form back, and handleStringInput reads that form
 * again because it flattens the nested list. Fields left null by parsing are left out of the
 * output.
 */
package com.raldavel.exam.protocol.type;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.resources.Strings;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TargetFrameOfReference
{
	/**
	 * Parses a whole integer and returns -180 on any failure, including null input, so "12" gives
	 * 12 but "1.5" gives -180.
	 */
	public static Integer getIntSafe(String strValue)
	{
		try
			{ return Integer.valueOf(strValue); }
		catch (Exception exception)
			{ return -180; }
	}

	public enum ROBOT
	{
		EP,
		EXO,
		OTHER
	}

	/**
	 * Each index counts from 0 within its robot, so each (robot, index) pair is unique, and
	 * findType and the old-format regex order rely on that.
	 */
	public enum FRAME_REF_TYPE
	{
		HANDLE(ROBOT.EP, 0, Strings.getString("protocol.for.handle"), Strings.getString("protocol.for.handle.desc")), //$NON-NLS-1$
		ROBOT_ORIGIN(ROBOT.EP, 1, Strings.getString("protocol.for.robot.origin"), Strings.getString("protocol.for.robot.origin.desc")), //$NON-NLS-1$
		ROBOT_ORIGIN_MIDPOINT(ROBOT.EP, 2, Strings.getString("protocol.for.robot.origin.midpoint"), Strings.getString("protocol.for.robot.origin.midpoint.desc")), //$NON-NLS-1$
		BETWEEN_HANDLES(ROBOT.EP, 3, Strings.getString("protocol.for.between.handles.on.midline"), Strings.getString("protocol.for.between.handles.on.midline.desc")), //$NON-NLS-1$ //$NON-NLS-2$
		GLOBAL_COORDS(ROBOT.EP, 4, Strings.getString("protocol.for.global.coord"), Strings.getString("protocol.for.global.coord.desc")), //$NON-NLS-1$
		FINGERTIP(ROBOT.EXO, 0, Strings.getString("protocol.for.fingertip"), Strings.getString("protocol.for.fingertip.desc")), //$NON-NLS-1$
		SHOULDER(ROBOT.EXO, 1, Strings.getString("protocol.for.shoulder"), Strings.getString("protocol.for.shoulder.desc")), //$NON-NLS-1$
		JOINT(ROBOT.EXO, 2, Strings.getString("protocol.for.joint"), Strings.getString("protocol.for.joint.desc")), //$NON-NLS-1$
		SHOULDER_MIDPOINT(ROBOT.EXO, 3, Strings.getString("protocol.for.shoulder.midpoint"), Strings.getString("protocol.for.shoulder.midpoint.desc")), //$NON-NLS-1$
		BETWEEN_FINGERTIPS(ROBOT.EXO, 4, Strings.getString("protocol.for.between.fingertips"), Strings.getString("protocol.for.between.fingertips.desc")); //$NON-NLS-1$ //$NON-NLS-2$

		private int m_index;
		private String m_label;
		private String m_description;
		private ROBOT m_robot;

		private FRAME_REF_TYPE(ROBOT robot, int index, String label, String description)
		{
			m_robot = robot;
			m_index = index;
			m_label = label;
			m_description = description;
		}

		public ROBOT getRobot()
		{
			return m_robot;
		}

		public String getLabel()
		{
			return m_label;
		}

		public String getDescription()
		{
			return m_description;
		}

		public int getIndex()
		{
			return m_index;
		}

		/**
		 * Matches the localized label ignoring case and returns the first hit, or null when
		 * nothing matches or val is null.
		 */
		public static FRAME_REF_TYPE findTitle(String val)
		{
			for (FRAME_REF_TYPE v : values())
			{
				if (v.getLabel().equalsIgnoreCase(val))
				{
					return v;
				}
			}
			return null;
		}

		/**
		 * Returns null when no constant has that robot and index, for example EP with index 5.
		 */
		public static FRAME_REF_TYPE findType(ROBOT robot, int index)
		{
			for (FRAME_REF_TYPE v : values())
			{
				if (v.getRobot().equals(robot) && v.getIndex() == index)
				{
					return v;
				}
			}
			return null;
		}
	}

	/**
	 * The localized label is what findArm matches, while the fixed save string is what
	 * getOutputString writes.
	 */
	public enum REFERENCE_ARM
	{
		LEFT(0, Strings.getString("protocol.for.arm.left"), "Left"), //$NON-NLS-1$
		RIGHT(1, Strings.getString("protocol.for.arm.right"), "Right"), //$NON-NLS-1$
		ASSESSED(2, Strings.getString("protocol.for.arm.assessed"), "Active"), //$NON-NLS-1$
		CONTRALATERAL(3, Strings.getString("protocol.for.arm.contralateral"), "Inactive"); //$NON-NLS-1$

		private int m_index;
		private String m_label;
		private String m_saveString;

		private REFERENCE_ARM(int index, String key, String saveString)
		{
			m_index = index;
			m_label = key;
			m_saveString = saveString;
		}

		public String getLabel()
		{
			return m_label;
		}

		public String getSaveString()
		{
			return m_saveString;
		}

		public int getIndex()
		{
			return m_index;
		}

		/**
		 * Stored strings carry save strings, so "Active" and "Inactive" are first swapped for the
		 * localized labels of ASSESSED and CONTRALATERAL. The loop then matches labels only, so
		 * "Left" or "Right" resolve only if they equal a label ignoring case. A null val throws.
		 */
		public static REFERENCE_ARM findArm(String val)
		{
			if (val.trim().equalsIgnoreCase(ASSESSED.getSaveString()))
			{
				val = Strings.getString("protocol.for.arm.assessed"); //$NON-NLS-1$
			}

			else if (val.trim().equalsIgnoreCase(CONTRALATERAL.getSaveString()))
			{
				val = Strings.getString("protocol.for.arm.contralateral"); //$NON-NLS-1$
			}

			for (REFERENCE_ARM v : values())
			{
				if (v.getLabel().equalsIgnoreCase(val))
				{
					return v;
				}
			}
			return null;
		}
	}

	private FRAME_REF_TYPE m_frameOfReference = null;
	private REFERENCE_ARM m_arm = null;
	private Boolean m_bInvertX = null;
	/**
	 * The meaning depends on the frame type: for HANDLE and FINGERTIP the two values are a
	 * coordinate pair, and for BETWEEN_HANDLES only the first is set.
	 */
	private Integer m_numberVal1 = null;
	private Integer m_numberVal2 = null;

	public TargetFrameOfReference(FRAME_REF_TYPE frame, REFERENCE_ARM arm, Integer val1, Integer val2,
			Boolean invert)
	{
		m_frameOfReference = frame;
		m_arm = arm;
		m_bInvertX = invert;
		m_numberVal1 = val1;
		m_numberVal2 = val2;
	}

	/**
	 * When neither key is present, or no pattern matches, every field stays null.
	 */
	public TargetFrameOfReference(ParameterGroup forGroup)
	{
		// see if list is defined
		if (forGroup.contains("FRAME_OF_REFERENCE_LIST")) //$NON-NLS-1$
		{
			handleStringInput(forGroup.get("FRAME_OF_REFERENCE_LIST").getStringData()[0]); //$NON-NLS-1$
		}

		// see if old format is defined
		else if (forGroup.contains("FRAME_OF_REFERENCE")) //$NON-NLS-1$
		{
			String workString = forGroup.get("FRAME_OF_REFERENCE").getStringData()[0]; //$NON-NLS-1$

			// Order matters because the first match wins. The handle sentence also contains "robot
			// origin", so it must be tried before the origin pattern. Indices 0 to 4 map to EP and
			// 5 to 9 map to EXO.
			String[] pats =
			{
					".*coordinates relative to the .* handle position of .* The handle position is specified relative to the robot origin.*", //$NON-NLS-1$
					".*coordinates relative to the .* robot origin.*", //$NON-NLS-1$
					".*coordinates relative to the midpoint between the robot origins.*", //$NON-NLS-1$
					".*coordinates relative to the point .* cm along the midline from the robot origins.*", //$NON-NLS-1$
					".*coordinates in the global coordinate system.*", //$NON-NLS-1$
					".*coordinates relative to the .* fingertip position at joint angles.*", //$NON-NLS-1$
					".*coordinates relative to the .* shoulder position.*", //$NON-NLS-1$
					".*arm joint angles.*", //$NON-NLS-1$
					".*coordinates relative to the midpoint of the shoulders.*", //$NON-NLS-1$
					".*coordinates relative to the intersection of the midline and the line between the fingertips.*" }; //$NON-NLS-1$

			for (int x = 0; x < pats.length; x++)
			{
				Pattern p = Pattern.compile(pats[x]);
				Matcher m = p.matcher(workString);

				if (m.matches())
				{
					// For example, x = 7 gives EXO with index 2, which is JOINT.
					int index = x > 4 ? x - 5 : x;
					ROBOT robot = x > 4 ? ROBOT.EXO : ROBOT.EP;

					m_frameOfReference = FRAME_REF_TYPE.findType(robot, index);

					if (m_frameOfReference == null)
					{
						return;
					}

					// default
					m_bInvertX = true;

					switch (m_frameOfReference)
					{
					case HANDLE:
						// The "(x,y)" prefix is removed first so that the first "(" found below is
						// the handle's own parentheses, and the arm is the first remaining word.
						workString = workString.replace("(x,y) coordinates relative to the ", ""); //$NON-NLS-1$ //$NON-NLS-2$
						m_arm = REFERENCE_ARM.findArm(workString.substring(0, workString.indexOf(" "))); //$NON-NLS-1$
						workString = workString.substring(workString.indexOf("(") + 1, workString.indexOf(")")); //$NON-NLS-1$ //$NON-NLS-2$
						String[] splitHandle = workString.split(","); //$NON-NLS-1$
						
						
						try
						{ 
							// Values are rounded from decimals, so "(12.6, -3.2)" gives 13 and -3.
							// If either fails to parse, both become 0.
							m_numberVal1 = (int) Math.round(Double.parseDouble(splitHandle[0].trim())); 
							m_numberVal2 = (int) Math.round(Double.parseDouble(splitHandle[1].trim())); 
						}
						catch (NumberFormatException ex) {
							m_numberVal1 = 0;
							m_numberVal2 = 0;
						}

						break;
					case ROBOT_ORIGIN:
						workString = workString.replace("(x,y) coordinates relative to the ", ""); //$NON-NLS-1$ //$NON-NLS-2$
						m_arm = REFERENCE_ARM.findArm(workString.substring(0, workString.indexOf(" "))); //$NON-NLS-1$
						break;
					case ROBOT_ORIGIN_MIDPOINT:
						break;
					case BETWEEN_HANDLES:
						workString = workString.replace("(x,y) coordinates relative to the point ", ""); //$NON-NLS-1$ //$NON-NLS-2$
						// Takes the first word after "point", so "10 cm along" gives 10, while
						// "10.5" gives -180 through getIntSafe.
						m_numberVal1 = getIntSafe(workString.substring(0, workString.indexOf(" "))); //$NON-NLS-1$
						break;
					case GLOBAL_COORDS:
						break;
					case SHOULDER:
						workString = workString.replace("(x,y) coordinates relative to the ", ""); //$NON-NLS-1$ //$NON-NLS-2$
						m_arm = REFERENCE_ARM.findArm(workString.substring(0, workString.indexOf(" "))); //$NON-NLS-1$
						break;
					case FINGERTIP:
						workString = workString.replace("(x,y) coordinates relative to the ", ""); //$NON-NLS-1$ //$NON-NLS-2$
						m_arm = REFERENCE_ARM.findArm(workString.substring(0, workString.indexOf(" "))); //$NON-NLS-1$
						workString = workString.substring(workString.indexOf("(") + 1, workString.indexOf(")")); //$NON-NLS-1$ //$NON-NLS-2$
						String[] splitFingertip = workString.split(","); //$NON-NLS-1$
						// Unlike HANDLE, these values go through getIntSafe, so decimal
						// coordinates become -180 instead of being rounded.
						m_numberVal1 = getIntSafe(splitFingertip[0].trim());
						m_numberVal2 = getIntSafe(splitFingertip[1].trim());
						break;
					case JOINT:
						// No prefix is stripped here, so the arm is the first word of the whole
						// sentence.
						m_arm = REFERENCE_ARM.findArm(workString.substring(0, workString.indexOf(" "))); //$NON-NLS-1$
						break;
					case SHOULDER_MIDPOINT:
						break;
					default:
						// defaults above
						break;
					}

					return;
				}
			}
		}
	}

	public TargetFrameOfReference(String string)
	{
		handleStringInput(string);
	}

	private void handleStringInput(String input)
	{
		// Removes brackets, parentheses and quotes, so a nested list such as "['L', ['Left', 10,
		// 20], True]" flattens to "L, Left, 10, 20, True" with fixed positions.
		input = input.replaceAll("]", "").replaceAll("\\[", ""); //$NON-NLS-1$ //$NON-NLS-2$
		input = input.replaceAll("\\)", "").replaceAll("\\(", ""); //$NON-NLS-1$ //$NON-NLS-2$
		input = input.replaceAll("'", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$

		String[] split = input.split(","); //$NON-NLS-1$

		for (int x = 0; x < split.length; x++)
		{
			split[x] = split[x].trim();
		}

		// split always yields at least one element, so an empty or bracket-only input is caught by
		// the isEmpty check below.
		if (split.length > 0)
		{
			if (split[0].isEmpty())
			{
				return;
			}

			m_frameOfReference = FRAME_REF_TYPE.findTitle(split[0]);

			if (m_frameOfReference == null)
			{
				return;
			}

			switch (m_frameOfReference)
			{
			// Expects the arm at position 1 and the numbers at positions 2 and 3, and fewer tokens
			// throw. The flag is true only for "true" in any case, and a missing flag means false.
			case HANDLE:
			case FINGERTIP:
				m_arm = REFERENCE_ARM.findArm(split[1]);
				m_numberVal1 = getIntSafe(split[2]);
				m_numberVal2 = getIntSafe(split[3]);
				m_bInvertX = split.length >= 5 ? Boolean.valueOf(split[4].toLowerCase()).booleanValue() : false;
				break;
			case ROBOT_ORIGIN:
			case SHOULDER:
				m_arm = REFERENCE_ARM.findArm(split[1]);
				m_bInvertX = split.length >= 3 ? Boolean.valueOf(split[2].toLowerCase()).booleanValue() : false;
				break;
			case ROBOT_ORIGIN_MIDPOINT:
			case SHOULDER_MIDPOINT:
				m_bInvertX = split.length >= 2 ? Boolean.valueOf(split[1].toLowerCase()).booleanValue() : false;
				break;
			case BETWEEN_FINGERTIPS:
				// Fewer than three tokens means no coordinates were written, so position 1, if
				// present, is the flag rather than a number.
				if (split.length < 3)
				{
					m_bInvertX = split.length >= 2 ? Boolean.valueOf(split[1].toLowerCase()).booleanValue() : false;
					break;
				}
				m_numberVal1 = getIntSafe(split[1]);
				m_numberVal2 = getIntSafe(split[2]);
				m_bInvertX = split.length >= 4 ? Boolean.valueOf(split[3].toLowerCase()).booleanValue() : false;
				break;
			case BETWEEN_HANDLES:
				m_numberVal1 = getIntSafe(split[1]);
				m_bInvertX = split.length >= 3 ? Boolean.valueOf(split[2].toLowerCase()).booleanValue() : false;
				break;
			// GLOBAL_COORDS and JOINT leave the flag null, so getOutputString writes no flag for
			// them.
			case GLOBAL_COORDS:
				break;
			case JOINT:
				m_arm = REFERENCE_ARM.findArm(split[1]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For example, HANDLE with LEFT, 10, 20 and true gives "['<label>', ['Left', 10, 20], True]",
	 * and an object with all fields null gives "[]".
	 */
	public String getOutputString()
	{
		StringBuilder sb = new StringBuilder("["); //$NON-NLS-1$

		// add frame of reference
		if (m_frameOfReference != null)
		{
			sb.append("'"); //$NON-NLS-1$
			sb.append(m_frameOfReference.getLabel());
			sb.append("'"); //$NON-NLS-1$
		}

		ArrayList<String> list = new ArrayList<String>();

		// if arm
		if (m_arm != null)
		{
			list.add("'" + m_arm.getSaveString() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// number values
		if (m_numberVal1 != null)
		{
			list.add(m_numberVal1.toString());
		}

		// number values
		if (m_numberVal2 != null)
		{
			list.add(m_numberVal2.toString());
		}

		if (list.size() > 0)
		{
			sb.append(", ["); //$NON-NLS-1$

			for (String str : list)
			{
				sb.append(str);
				sb.append(", "); //$NON-NLS-1$
			}

			// Removes the ", " that follows the last item before the inner list is closed.
			if (sb.toString().endsWith(", ")) //$NON-NLS-1$
			{
				sb = sb.delete(sb.lastIndexOf(","), sb.length()); //$NON-NLS-1$
			}

			sb.append("]"); //$NON-NLS-1$
		}

		// if x inversion
		if (m_bInvertX != null)
		{
			sb.append(", "); //$NON-NLS-1$
			// Writes "True" or "False", which handleStringInput reads back by lower-casing before
			// Boolean.valueOf.
			sb.append(m_bInvertX ? "True" : "False"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		sb.append("]"); //$NON-NLS-1$

		return sb.toString();
	}

	public Integer getIntVal2()
	{
		return m_numberVal2;
	}

	public void setIntVal2(Integer val)
	{
		this.m_numberVal2 = val;
	}

	public FRAME_REF_TYPE getFrameOfReference()
	{
		return m_frameOfReference;
	}

	public void setFrameOfReference(FRAME_REF_TYPE frameOfReference)
	{
		this.m_frameOfReference = frameOfReference;
	}

	public REFERENCE_ARM getArm()
	{
		return m_arm;
	}

	public void setArm(REFERENCE_ARM arm)
	{
		this.m_arm = arm;
	}

	public Boolean getInvertX()
	{
		return m_bInvertX;
	}

	public void setInvertX(Boolean invertX)
	{
		this.m_bInvertX = invertX;
	}

	public Integer getIntVal1()
	{
		return m_numberVal1;
	}

	public void setIntVal1(Integer val)
	{
		this.m_numberVal1 = val;
	}
}

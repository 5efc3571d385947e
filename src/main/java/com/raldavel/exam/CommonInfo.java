/*
 * Holds the shared exam parameter groups and turns them into typed answers about the task,
 * subject, robot and software. convertToCommon copies every group of a Trial into a new instance.
 * Each getter then reads the first string of one parameter, falling back to a second parameter or
 * to a default when it is absent. Robot and controller type come from the version string of the
 * right arm group, or of the left one if the right is missing. Software version strings in several
 * layouts are reduced to a bare dotted number.
 */
package com.raldavel.exam;

import com.raldavel.database.ControllerType;
import com.raldavel.database.DBFile;
import com.raldavel.exam.c3d.c3dReader;
import com.raldavel.util.Arm;

import java.io.IOException;

public class CommonInfo extends Trial {

	public static final String NA = "n/a";

	public static CommonInfo readCommonInfo( DBFile dbFile ) throws IOException {
		return CommonInfo.convertToCommon( c3dReader.readCommonData(dbFile) );
	}

	public static CommonInfo convertToCommon(Trial trial){
		CommonInfo common = new CommonInfo();
		for( ParameterGroup group: trial.getGroups() ){
			common.addGroup(group);
		}
		return common;
	}

	public String getModel(){
		if( containsParameter("EXPERIMENT", "TASK_PROGRAM") ){
			return getParameter("EXPERIMENT", "TASK_PROGRAM").getStringData()[0];
		}
		else if( containsParameter("EXPERIMENT", "TASK") ){
			return getParameter("EXPERIMENT", "TASK").getStringData()[0];
		}
		return "Unknown task";
	}

	public String getLocation(){
		if( containsParameter("EXPERIMENT", "LOCATION") ){
			return getParameter("EXPERIMENT", "LOCATION").getStringData()[0];
		}
		return "";
	}

	public String getRobotVersion(){
		if( containsParameter("RIGHT_KINARM", "VERSION") ){
			return getParameter("RIGHT_KINARM", "VERSION").getStringData()[0];
		}
		if( containsParameter("LEFT_KINARM", "VERSION") ){
			return getParameter("LEFT_KINARM", "VERSION").getStringData()[0];
		}
		return "";
	}

	public String getProtocol(){
		if( containsParameter("EXPERIMENT", "TASK_PROTOCOL") ){
			return getParameter("EXPERIMENT", "TASK_PROTOCOL").getStringData()[0];
		}
		else if( containsParameter("EXPERIMENT", "VARIANT") ){
			return getParameter("EXPERIMENT", "VARIANT").getStringData()[0];
		}
		return "Unknown variant";
	}

	public String getProtocolCode(){
		if( containsParameter("EXPERIMENT", "TASK_PROTOCOL_CODE") ){
			return getParameter("EXPERIMENT", "TASK_PROTOCOL_CODE").getStringData()[0];
		}
		return NA;
	}

	public String getOperator(){
		if( containsParameter("EXPERIMENT", "OPERATOR") ){
			return getParameter("EXPERIMENT", "OPERATOR").getStringData()[0];
		}
		return NA;
	}

	public String getStudy(){
		if( containsParameter("EXPERIMENT", "STUDY") ){
			return getParameter("EXPERIMENT", "STUDY").getStringData()[0];
		}
		return NA;
	}

	public String getPI(){
		if( containsParameter("EXPERIMENT", "SUBJECT_PHYSICIAN") ){
			return getParameter("EXPERIMENT", "SUBJECT_PHYSICIAN").getStringData()[0];
		}
		return NA;
	}

	public String getPathology(){
		if( containsParameter("EXPERIMENT", "SUBJECT_CLASSIFICATION") ){
			return getParameter("EXPERIMENT", "SUBJECT_CLASSIFICATION").getStringData()[0];
		}
		return NA;
	}

	public boolean isStandardTask(){
		return ( containsParameter("EXPERIMENT", "STANDARD_TASK") &&
				getParameter("EXPERIMENT", "STANDARD_TASK").getStringData()[0].equalsIgnoreCase("true") );
	}

	public boolean isCustomProtocolForStandardTask(){
		return ( containsParameter("EXPERIMENT", "STANDARD_TASK_CUSTOM_PROTOCOL") &&
				getParameter("EXPERIMENT", "STANDARD_TASK_CUSTOM_PROTOCOL").getStringData()[0].equalsIgnoreCase("true") );
	}

	public boolean isSubjectSeated(){
		return getSubjectPosture().equalsIgnoreCase("SEATED");
	}

	public String getSubjectPosture(){
		// A missing posture counts as seated, so isSubjectSeated is true by default.
		return ( containsParameter("EXPERIMENT", "SUBJECT_POSTURE") ?
				getParameter("EXPERIMENT", "SUBJECT_POSTURE").getStringData()[0] : "SEATED" );
	}

	public String getCustomInstructions(){
		StringBuilder customInstructions = new StringBuilder("");
		int x = 1;
		int maxValue = -1;
		for( String paramName: getGroup("EXPERIMENT").getNames() ){
			if( paramName.startsWith("INSTRUCTIONS") ){
				// Every name that starts with INSTRUCTIONS must end in an integer, or parseInt
				// throws; for example, INSTRUCTIONS1 to INSTRUCTIONS3 give maxValue 3.
				maxValue = Math.max(maxValue, Integer.parseInt(paramName.replace("INSTRUCTIONS", "")));
			}
		}
		// Pieces are joined in numeric order from 1 to maxValue with no separator; with no
		// INSTRUCTIONS parameters, maxValue stays -1 and the result is empty.
		while( x < maxValue+1 ){
			customInstructions.append(getParameter("EXPERIMENT", "INSTRUCTIONS" + Integer.toString(x)).getStringData()[0]);
			x++;
		}
		return customInstructions.toString();
	}
	
	public Arm getActiveArm() {
		if( containsParameter("EXPERIMENT", "ACTIVE_ARM") ){
			return Arm.stringToArm( getParameter("EXPERIMENT", "ACTIVE_ARM").getStringData()[0] );
		}
		return Arm.NONE;
	}
	
	public boolean isEP(){
		return getKinarmVersion().startsWith("KINARM_EP");
	}
	
	public boolean isNHP(){
		return getKinarmVersion().startsWith("KINARM_M");
	}
	
	public boolean isExo(){
		// Any version that is neither EP nor NHP counts as exo, including the empty string
		// returned when neither arm group has a version.
		return !isEP() && !isNHP();
	}

	public static final String UTS_SERIAL = "13568";
	public boolean isHUTS(){
		// Matches if either the serial number or the literal UTS appears anywhere in the version
		// string.
		return getKinarmVersion().contains(UTS_SERIAL) || getKinarmVersion().contains("UTS");
	}

	public ControllerType getControllerType(){
		// An explicit control type takes priority; otherwise the controller type is inferred from
		// isHUTS.
		if( containsParameter("MANUFACTURER", "CONTROL_TYPE") ){
			return ControllerType.parseString(getParameter("MANUFACTURER", "CONTROL_TYPE").getStringData()[0]);
		}
        return isHUTS() ? ControllerType.ethercat : ControllerType.pmac;
	}

	private String getKinarmVersion(){
		String version = "";
		if( containsParameter("RIGHT_KINARM", "VERSION") ){
			version = getParameter("RIGHT_KINARM", "VERSION").getStringData()[0];
		}
		else if( containsParameter("LEFT_KINARM", "VERSION") ){
			version = getParameter("LEFT_KINARM", "VERSION").getStringData()[0];
		}
		return version;
	}
	
	public String getSoftwareVersion(boolean bIgnoreDevVersion){
		if( ! containsParameter("MANUFACTURER", "SOFTWARE_VERSION") ){
			return "";
		}
		String ver = getParameter("MANUFACTURER", "SOFTWARE_VERSION").getStringData()[0];
		// The placeholder text is reported as dev only when the caller asks for that; otherwise
		// parsing continues on the raw text.
		if( bIgnoreDevVersion && ver.contains("***replace_version***") ){return "dev";}

		if( ver.startsWith("BKIN Dexterit-E") ){
			String[] parts = ver.split(" ");
			// Takes the last space-separated token and drops everything from its first hyphen on;
			// for example, a trailing 3.8.2-rc gives 3.8.2.
			String version = parts[parts.length-1];
			if( version.contains("-") ){
				version = version.split("-")[0];
			}
			return version;
		}
		if( ver.startsWith("Dexterit-E ") ){
			// Returns the second space-separated token, so the version must follow the prefix
			// after exactly one space.
			return ver.split(" ")[1];
		}

		String[] findPart = new String[]{"BKIN Technologies Dexterit-E v", "BKIN Technologies KINARM-UI v"};
		for( String part: findPart){
			int idx = ver.indexOf(part);
			if( idx != -1 ){
				// The version is the text just after the matched marker, up to the next space;
				// markers are tried in array order.
				String end = ver.substring(idx + part.length());
				return end.split(" ")[0];
			}
		}
		
		return "";
	}

	public float getSoftwareVersionNum(){
		String strVer = getSoftwareVersion(false);
		// Drops the last dotted component before parsing, so 3.9.1 becomes 3.9 and 3.9 becomes
		// 3.0. An empty version has no dot, so substring throws.
		strVer = strVer.substring(0, strVer.lastIndexOf('.'));
		return Float.parseFloat(strVer);
	}
}

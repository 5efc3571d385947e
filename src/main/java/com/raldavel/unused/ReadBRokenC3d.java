/*
 * Reads one fixed exam archive through Database and Exam, with the c3d reader's static multi-read
 * flag switched off first.
 */
package com.raldavel.unused;

import com.raldavel.database.Database;
import com.raldavel.exam.Exam;
import com.raldavel.exam.c3d.c3dReader;

import java.io.File;

public class ReadBRokenC3d
{

	public static void main( String[] args )
	{
		c3dReader.bMULTI_READ  = false;
		
		File f = new File( "C:\\Users\\user1\\Documents\\BKIN Dexterit-E Data\\1_1_783210731\\783210731_2019-03-14_10-16-48.zip" );
		
		Exam.readExam( Database.loadFile( f ) );
	}

}

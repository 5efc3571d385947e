/*
 * Walks the directory tree named by the first argument and prints each zero-length file and each
 * exam zip that has an exam_info_3.txt or exam_info_4.txt entry but no raw/vcodes.dat entry,
 * unless its dex_ver is below 3.3. Every visit returns CONTINUE, so a bad file only prints a stack
 * trace and the walk goes on.
 */
package com.raldavel.unused;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;
import java.util.zip.ZipFile;

public class FindMissingVCodes extends SimpleFileVisitor<Path>
{
	public static void main( String[] args )
	throws IOException
	{
		File root = new File( args[0] );
		
		Files.walkFileTree( root.toPath(), new FindMissingVCodes() );
	}
	
	@Override
	public FileVisitResult visitFile( Path file, BasicFileAttributes attrs )
	{
		try
		{
			if( file.toFile().length() == 0 )
			{
				System.out.println( "ZERO FILE: " + file.toFile().getAbsolutePath() );
				return FileVisitResult.CONTINUE;
			}
			if( !file.toFile().getName().endsWith( ".zip" ) )
				return FileVisitResult.CONTINUE;

			try( ZipFile zf = new ZipFile( file.toFile() ) )
			{
				boolean bV3 = zf.getEntry( "exam_info_3.txt" ) != null;
				boolean bV4 = zf.getEntry( "exam_info_4.txt" ) != null;
	
				if( !bV3 && !bV4 )
					return FileVisitResult.CONTINUE;
				
				if( zf.getEntry( "raw/vcodes.dat" ) != null )
					return FileVisitResult.CONTINUE;
				
				// An archive with only exam_info_3.txt is always reported, with dex shown as
				// "unknown".
				String dexVer = "unknown";
				boolean bShouldHave = true;
				
				if( bV4 ) // Need to read dex_ver to be sure.
				{
					InputStream in = zf.getInputStream( zf.getEntry( "exam_info_4.txt" ) );
					Properties properties = new Properties();
					properties.load( in );
					dexVer = properties.getProperty( "dex_ver" );
					in.close();
					// A version is judged only when it has exactly three dot-separated parts:
					// "3.2.1" gives major 3 and minor 2 and is not reported, while "3.10.0" or a
					// two-part "3.3" is.
					String[] parts = dexVer.split( "\\." );
					if( parts.length == 3 )
					{
						int major = Integer.parseInt( parts[0].trim() );
						int minor = Integer.parseInt( parts[1].trim() );
						if( major < 3 || ( major == 3 && minor < 3 ) )
							bShouldHave = false;
					}
				}
				if( bShouldHave )
				{
					System.out.printf( "No VCodes: %s, dex=%s\n", file.toFile().getAbsolutePath(), dexVer );
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return FileVisitResult.CONTINUE;
	}
}

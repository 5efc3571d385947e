/*
 * Parses ini-style text of "[group]" headers and "name: value" lines into a map from group to
 * parameter name to typed Param. Each constructor picks a source, either a stream or a file that
 * defaults to dex.ini under the app data root, and loads it once; after that the cache is only
 * read. Each Param infers its type from the value text.
 */
package com.raldavel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ConfigCache
{
	private File m_File = null;
	/**
	 * Maps each group name to that group's parameters; only loadConfig fills it.
	 */
	private HashMap<String, HashMap<String, Param>> m_hmConfigInfo = new HashMap<String, HashMap<String, Param>>();
	
	/**
	 * Creates the ConfigCache object that contains the information from
	 * the given ini file, or from the ini file LOCAL to this computer if none is given.
	 * 
	 * @param file
	 * @param dexVersion
	 */
	public ConfigCache( File file, String dexVersion )
	{
		// With no file given, reads dex.ini from the "Dexterit-E " + dexVersion folder under the
		// app data root.
		if( file == null )
		{
			File bkinRoot = OSUtils.getBKINAppDataRoot();
			File dexRoot = new File( bkinRoot, "Dexterit-E " + dexVersion );
			file = new File( dexRoot, "dex.ini" );
		}
		
		m_File = file;
		loadConfig( null );
	}
	
	/**
	 * Creates the ConfigCache object that contains the information from
	 * the ini file from the given input stream
	 * 
	 * @param in
	 */
	public ConfigCache( InputStream in )
	{
		// loadConfig reads the stream to its end and closes it; m_File stays null, so a null
		// stream leaves the cache empty and logs an error.
		loadConfig( in );
	}
	
	public Param get( String group, String param )
	{
		// The group must exist, or the outer lookup yields null and this throws; hasParam checks
		// both levels.
		return( m_hmConfigInfo.get( group ).get( param ) );
	}
	
	public boolean hasParam( String group, String param )
	{
		return( m_hmConfigInfo.containsKey( group ) && m_hmConfigInfo.get( group ).containsKey( param ) );
	}
	
	public ArrayList<Param> getAllParams( String strGroup )
	{
		return( new ArrayList<Param>( m_hmConfigInfo.get( strGroup ).values() ) );
	}
	
	
	/**
	 * Reads in the configuration file and stores the information into the hash map.
	 * The HashMap is a key into a hashmap of params.
	 */
	 private void loadConfig( InputStream inputStream )
	 {
		try
		{
			// Read errors are logged, not thrown, and whatever was parsed before the failure is
			// kept; a value that parseValue cannot read still throws an IllegalArgumentException
			// out of the constructor.
			if( inputStream == null && m_File == null )
			{
				Log.get().error( "No file or input stream given to read in ConfigCache!" );
				return;
			}
			BufferedReader in;
			if( inputStream != null )
			{
				in = new BufferedReader( new InputStreamReader( inputStream ) );
			}
			else			
			{
				in = new BufferedReader( new FileReader( m_File ) );
			}
			try
			{
				String strGroup = "";
				HashMap<String, Param> hmBlock = null;
			
				String line;
				while( ( line = in.readLine() ) != null )
				{
					if( line.trim().length() == 0 )
						continue;
					if( line.startsWith( "[" ) )	// Starting a new block of data
					{
						hmBlock = new HashMap<String, Param>();
						// Drops the first and last characters, so "[Group]" names group "Group"; a
						// repeated header replaces the earlier group's map.
						strGroup = line.substring( 1, line.length() - 1 );
						m_hmConfigInfo.put( strGroup, hmBlock );
					}
					else
					{
						// Lines before the first header, and lines without ": ", are ignored.
						if( hmBlock == null )
							continue;
					
						int nBreak = line.indexOf( ": " );
					
						if( nBreak == -1 )
							continue;
					
						// For "RATE: 60", the name is "RATE" and the value is "60"; a later line
						// with the same name in the same group overwrites the earlier one.
						String strName = line.substring( 0, nBreak );
						Param p = new Param( strGroup, strName );
						String strValue = line.substring( nBreak + 2 );
					
						p.parseValue( strValue );
						hmBlock.put( strName, p );
					}
				}
			}
			finally
			{
				in.close();
			}
		}
		catch( IOException ioEx )
		{
			Log.get().error( "Error reading ConfigCache file.", ioEx );
		}	
	}
	
	static enum ParamType
	{
		/**
		 * One tag for each set overload of Param, naming which value field holds the data.
		 */
		bool, num_int, num_double, string, string_list, double_list, double_2d
	};
	
	/**
	 * A value tagged with the type of its last set call; each typed getter throws
	 * IllegalArgumentException when the tag differs, and every getter throws before any set, while
	 * the tag is null.
	 */
	public static class Param
	{
		private String m_strGroup;
		private String m_strName;
		
		private ParamType m_type;
		
		private boolean m_bValue;
		private int m_nValue;
		private double m_fValue;
		private String m_strValue;
		
		private String[] m_strList;
		private double[] m_fList;
		
		private double[][] m_f2DList;
		
		public Param( String strGroup, String strName )
		{
			m_strGroup = strGroup;
			m_strName = strName;
		}
		
		public String getName()
		{
			return( m_strName );
		}
		
		public void set( boolean bValue )
		{
			m_type = ParamType.bool;
			m_bValue = bValue;
		}
		
		public boolean getBool()
		{
			if( m_type != ParamType.bool )			
				throw new IllegalArgumentException( "Not a boolean parameter" );
			
			return( m_bValue );
		}
		
		public void set( int nValue )
		{
			m_type = ParamType.num_int;
			m_nValue = nValue;
		}
		
		public int getInt()
		{
			if( m_type != ParamType.num_int )			
				throw new IllegalArgumentException( "Not an int parameter" );
			
			return( m_nValue );
		}
		
		public void set( double fValue )
		{
			m_type = ParamType.num_double;
			m_fValue = fValue;
		}
		
		public double getDouble()
		{
			if( m_type != ParamType.num_double )			
				throw new IllegalArgumentException( "Not an double parameter" );
			
			return( m_fValue );
		}
		
		public void set( String strValue )
		{
			m_type = ParamType.string;
			m_strValue = strValue;
		}
		
		public String getString()
		{
			if( m_type != ParamType.string )			
				throw new IllegalArgumentException( "Not an string parameter" );
			
			return( m_strValue );
		}
		
		public void set( String[] strValue )
		{
			m_type = ParamType.string_list;
			m_strList = strValue;
		}
		
		public String[] getStringList()
		{
			if( m_type != ParamType.string_list )			
				throw new IllegalArgumentException( "Not an string list parameter" );
			
			return( m_strList );
		}
		
		public void set( double[] fValues )
		{
			m_type = ParamType.double_list;
			m_fList = fValues;
		}
		
		public double[] getDoubleList()
		{
			if( m_type != ParamType.double_list )			
				throw new IllegalArgumentException( "Not an double list parameter" );
			
			return( m_fList );
		}
		
		public void set( double[][] fValues )
		{
			m_type = ParamType.double_2d;
			m_f2DList = fValues;
		}
		
		public double[][] get2DDoubleList()
		{
			if( m_type != ParamType.double_2d )			
				throw new IllegalArgumentException( "Not an 2d double list parameter" );
			
			// Copies each row, so callers can change the result without touching the stored
			// values.
			double[][] ret = new double[m_f2DList.length][];
			for( int n = 0; n < ret.length; n++ )
			{
				ret[n] = new double[m_f2DList[n].length];
				System.arraycopy( m_f2DList[n], 0, ret[n], 0, ret[n].length );
			}
			
			return( ret );
		}
		
		/**
		 * Tries the formats in a fixed order and keeps the first that fits, so "3" becomes an int
		 * and "3.0" a double, and getDouble on "3" throws. Quotes, brackets and case decide the
		 * rest, and text that matches none of them throws.
		 */
		void parseValue( String strValue )
		{
			if( "''".equals( strValue ) )
			{
				set( "" );
				return;
			}
			try
			{
				set( Integer.parseInt( strValue ) );
				return;
			}
			catch( Exception ex ){}
	
			try
			{
				set( Double.parseDouble( strValue ) );
				return;
			}
			catch( Exception ex ){}	  
			
	
			// A length of at most five lets only "true" or "false", in any case, through; "TRUE"
			// becomes true.
			if( strValue.length() <= 5 )
			{
				String strLower = strValue.toLowerCase();
				if( strLower.equals( "true" ) || strLower.equals( "false" ) )
				{
					set( Boolean.parseBoolean( strLower ) );
					return;
				}
			}
			
			// Drops the first and last characters, so "'abc'" becomes "abc".
			if( strValue.startsWith( "'" ) )
			{
				set( strValue.substring( 1, strValue.length() - 1 ) );
				return;
			}
			
			
			// For "[[1,2], [3,4]]", splitting on brackets gives "1,2", ", " and "3,4"; the
			// separator token is skipped and each row is split on commas, giving {{1,2},{3,4}}.
			// Rows may differ in length.
			if( strValue.startsWith( "[[" ) )
			{
				StringTokenizer stD1  = new StringTokenizer( strValue, "[]" );
				ArrayList<double[]> alValues = new ArrayList<double[]>();
				while( stD1.hasMoreTokens() )
				{
					String strD2 = stD1.nextToken();
					if( strD2.equals( ", " ) )
						continue;

					StringTokenizer stD2  = new StringTokenizer( strD2, "," );

					double[] lst2D = new double[stD2.countTokens()];

					alValues.add( lst2D );
					
					
					int insertD2 = 0;
					while( stD2.hasMoreTokens() )
						lst2D[insertD2++] = Double.parseDouble( stD2.nextToken() );
				}
				set( alValues.toArray( new double[alValues.size()][] ) );
				return;
			}	
			
			
			// Each token between brackets and commas loses its first and last character, so
			// "['a','b']" gives {"a", "b"}.
			if( strValue.startsWith( "['" ) )
			{
				StringTokenizer st = new StringTokenizer( strValue, "[]," );
				String[] lst = new String[st.countTokens()];
				int insert = 0;
				while( st.hasMoreTokens() )
				{
					lst[insert] = st.nextToken();
					lst[insert] = lst[insert].substring( 1, lst[insert].length() - 1 );
					insert++;
				}
				set( lst );
				return;
			}	  
			
			// Double.parseDouble ignores surrounding spaces, so "[1.5, 2]" gives {1.5, 2.0}.
			if( strValue.startsWith( "[" ) )
			{
				StringTokenizer st = new StringTokenizer( strValue, "[]," );
				double[] lst = new double[st.countTokens()];
				int insert = 0;
				while( st.hasMoreTokens() )
				{
					lst[insert] = Double.parseDouble( st.nextToken() );
					insert++;
				}
				set( lst );
				return;
			}	  
			
			throw new IllegalArgumentException( "Unknown param type for " + m_strGroup + ":" + m_strName + ": " + strValue );		
		}
	}
	 

}

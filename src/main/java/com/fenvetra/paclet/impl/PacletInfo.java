package com.fenvetra.paclet.impl;

import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.extension.DemonstrationExtension;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.FrontEndExtension;
import com.fenvetra.paclet.extension.GenericExtension;
import com.fenvetra.paclet.extension.KernelExtension;
import com.fenvetra.paclet.extension.ResourceExtension;
import com.fenvetra.paclet.extension.TextResourceExtension;

/**
 * <p>
 * This class contains various pieces of information that describe a Paclet.  This
 * includes descriptive information about the paclet (such as version, etc).
 * It also contains information about any of the "extra" files (such as
 * resources) that a paclet might include.
 * </p>
 */

public class PacletInfo implements IPacletInfo, Cloneable
{
	//===================================================
	// Private Variables
	//===================================================

	/* Descriptive information about the paclet */
	String name = null;
	String version = null;
	/**
	 * -1 means unset. toFormattedString omits the BuildNumber entry in that case.
	 */
	int buildNumber = -1;
	String qualifier = null;
	String description = null;
	String mathematicaVersion = null;
	/**
	 * The empty default array is shared by all instances. The getters return the stored arrays
	 * themselves, so changes a caller makes to them show up in this object.
	 */
	String[] systemIDs = EMPTY_STRING_ARRAY;
	String backwardCompatible = null;
	String root = null;
	Boolean installFromDocRequest = null;
	String id = null;
	String[] categories = EMPTY_STRING_ARRAY;
	String creator = null;
	String url = null;
	String publisher = null;
	String supportContact = null;
	String thumbnailFile = null;
	String copyrightFile = null;
	String licenseFile = null;
	boolean isInternal = false;
	int loadingState = LOADINGSTATE_UNSPECIFIED;

	/* Any extra files that have been added to the paclet */
	Extension[] extensions = new Extension[0];

	/**
	 * This caches the hash value for PacletInfo objects.  This is only
	 * used within the class.
	 */
	private volatile int hashValue = 0;

	/**
	 * This caches the qualified name of this paclet to avoid having the rebuild it
	 * every time it is referenced.
	 */
	private String qualifiedName = null;
	
	/** Variable names for recognized keys **/

	public static final String PACLET = "Paclet";
	public static final String PACLET_GROUP = "PacletGroup";
	public static final String PACLET_NAME = "Name";
	public static final String PACLET_NAME_SHORT = "N";
	public static final String PACLET_QUALIFIEROLD = "PlatformQualifier";
	public static final String PACLET_QUALIFIER = "Qualifier";
	public static final String PACLET_QUALIFIER_SHORT = "PQ";
	public static final String PACLET_VERSION = "Version";
	public static final String PACLET_VERSION_SHORT = "V";
	public static final String PACLET_BUILD_NUMBER = "BuildNumber";
	public static final String PACLET_BUILD_NUMBER_SHORT = "B";
	public static final String PACLET_ROOT = "Root";
	public static final String PACLET_ROOT_SHORT = "R";
	public static final String PACLET_MATHEMATICAVERSION = "MathematicaVersion";
	public static final String PACLET_MATHEMATICAVERSION_SHORT = "MV";
	public static final String PACLET_SYSTEMID = "SystemID";
	public static final String PACLET_SYSTEMID_SHORT = "S";
	public static final String PACLET_BACKWARDCOMPATIBLE = "BackwardCompatible";
	public static final String PACLET_BACKWARDCOMPATIBLE_SHORT = "BC";
	public static final String PACLET_DESCRIPTION = "Description";
	public static final String PACLET_DESCRIPTION_SHORT = "D";
	public static final String PACLET_INSTALLFROMDOCREQUEST = "InstallFromDocRequest";
	public static final String PACLET_INSTALLFROMDOCREQUEST_SHORT = "IDR";
	public static final String PACLET_ID = "ID";
	public static final String PACLET_CREATOR = "Creator";
	public static final String PACLET_CREATOR_SHORT = "CR";
	public static final String PACLET_URL = "URL";
	public static final String PACLET_URL_SHORT = "U";
	public static final String PACLET_PUBLISHER = "Publisher";
	public static final String PACLET_PUBLISHER_SHORT = "P";
	public static final String PACLET_SUPPORT = "Support";
	public static final String PACLET_SUPPORT_SHORT = "SU";
	public static final String PACLET_CATEGORIES = "Category";
	public static final String PACLET_CATEGORIES_SHORT = "C";
	public static final String PACLET_THUMBNAIL = "Thumbnail";
	public static final String PACLET_THUMBNAIL_SHORT = "TH";
	public static final String PACLET_COPYRIGHT = "Copyright";
	public static final String PACLET_COPYRIGHT_SHORT = "CY";
	public static final String PACLET_LICENSE = "License";
	public static final String PACLET_LICENSE_SHORT = "L";
	public static final String PACLET_INTERNAL = "Internal";
	public static final String PACLET_INTERNAL_SHORT = "IN";
	public static final String PACLET_LOADING = "Loading";
	public static final String PACLET_LOADING_SHORT = "LD";
	public static final String PACLET_EXTENSIONS = "Extensions";
	public static final String PACLET_EXTENSIONS_SHORT = "E";	

	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Digits separated by single dots. "1.0" and "10.2.3" pass, while "1.", "v1", "1..0" and
	 * "1+2" fail.
	 */
	private static java.util.regex.Pattern versionNumberPattern = java.util.regex.Pattern.compile("(\\d+\\.)*\\d+");

	//===================================================
	// Getter methods
	//===================================================

	/**
	 * Gets the name of this paclet.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the version number of this paclet
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Gets the build number of this paclet.
	 * <br>
	 * The build number is optional. If it is not set, return value is -1.
	 */
	public int getBuildNumber()
	{
		return buildNumber;
	}

	/**
	 * Gets the description for this paclet.  Returns an empty string
	 * if no information is set.
	 */
	public String getDescription()
	{
		return (description == null) ? "" : description;
	}

	/**
	 * Gets the name of this paclet with version and qualifier appended.
	 */
	public String getQualifiedName( )
	{
		// The result is cached on first use. Later changes to name, qualifier or version are not
		// reflected.
		if( qualifiedName == null )
		{
			qualifiedName = Utils.pacletNameToQualifiedName( getName( ), qualifier, getVersion( ) );
		}
		return qualifiedName;
	}

	/**
	 * Gets the version number of a kernel that this paclet requires.
	 * Returns "6.0+" if no value has been set.
	 */
	public String getMathematicaVersion()
	{
		// An empty string counts as unset, the same as null.
		return (mathematicaVersion == null || mathematicaVersion.equals("")) ? "6.0+" : mathematicaVersion;
	}

	/**
	 * Returns true if this paclet is compatible with the specified kernel
	 * version (given as a string).
	 */
	public boolean matchesMathematicaVersion( String mmaVersion )
	{
		return Utils.kernelVersionMatches( mmaVersion, getMathematicaVersion() );
	}

	/**
	 * Returns the systemID constraints for this paclet.  If the returned array
	 * is zero length then no constraints are set.
	 */
	public String[] getSystemIDs()
	{
		return systemIDs;
	}

	/**
	 * Returns true only if the specified systemID satisfies the
	 * systemID constraints for this paclet.
	 */
	public boolean matchesSystemID( String systemID )
	{
		return Utils.systemIDMatches( systemID, getSystemIDs() );
	}

	/**
	 * Return the value of the backward compatible specification. If this value
	 * is not set, "*" is returned, meaning the paclet is compatible with any version.
	 */
	public String getBackwardCompatible()
	{
		// A stored "*" and an unset value both mean no restriction, as isBackwardCompatible also
		// treats them.
		return (backwardCompatible != null) ? backwardCompatible : "*";
	}

	/**
	 * Returns true if no backward compatible restriction is set, or if the
	 * specified version equals the version of this paclet.
	 */
	public boolean isBackwardCompatible( String mmaVersion )
	{
		if( backwardCompatible == null || backwardCompatible.equals( "*" ) )
			return true;

		// mmaVersion must be non-null whenever a restriction is set. It is compared with this
		// paclet's own version, not with a kernel version.
		if( mmaVersion.equals( getVersion()  ) )
			return true;

		return false;
	}

	/**
	 * Gets the relative path to the root of the paclet.  Returns "." if
	 * no value has been set.
	 */
	public String getRoot()
	{
		return (root != null) ? root : ".";
	}

	/**
	 * Returns the unique identification for this paclet.  This method returns an
	 * empty string if no identification information is available.
	 */
	public String getID()
	{
		return (id != null) ? id : "";
	}

	/**
	 * Returns the author for this paclet.
	 */
	public String getCreator()
	{
		return (creator != null) ? creator : "";
	}
	
	/**
	 * Returns the URL associated with the author of this paclet.
	 */
	public String getCreatorURL()
	{
		return (url != null) ? url : "";
	}

	/**
	 * Returns the publisher of this paclet.
	 */
	public String getPublisher()
	{
		return (publisher != null) ? publisher : "";
	}

	/**
	 * Returns the support contact of this paclet.
	 */
	public String getSupportContact()
	{
		return (supportContact != null) ? supportContact : "";
	}

	/**
	 * Returns the categories of this paclet.
	 */
	public String[] getCategories()
	{
		return categories;
	}

	/**
	 * Returns the path to the thumbnail for
	 * this paclet.
	 */
	public String getThumbnail()
	{
		return (thumbnailFile != null) ? thumbnailFile : "";
	}

	/**
	 * Returns the path to the copyright for
	 * this paclet.
	 */
	public String getCopyright()
	{
		return (copyrightFile != null) ? copyrightFile : "";
	}

	/**
	 * Returns the path to the license for
	 * this paclet.
	 */
	public String getLicense()
	{
		return (licenseFile != null) ? licenseFile : "";
	}

	/**
	 * Returns true if the paclet indicates that is was
	 * internally written.
	 */
	public boolean isInternal()
	{
		return isInternal;
	}

	/**
	 * Returns whether/when this paclet is to be loaded.
	 * Returns 3 (manual loading) if no value has been set.
	 */
	public int getLoadingState()
	{
		// 0 means unset, and the stored value stays 0. Only this getter substitutes 3.
		return (loadingState != LOADINGSTATE_UNSPECIFIED) ? loadingState : LOADINGSTATE_MANUAL;
	}		
	

	/**
	 * Returns the paclet extensions for this paclet.
	 */
	public Extension[] getExtensions()
	{
		return extensions;
	}
	
	/**
	 * Returns true if the "InstallFromDocRequest" setting was true
	 * for the paclet otherwise returns false.
	 */
	public boolean isInstallFromDocRequest()
	{
		// An unset value reads as false. toFormattedString writes the entry only when a value was
		// actually set, true or false.
		return ( installFromDocRequest == null )
			? false : installFromDocRequest.booleanValue();
	}

	//===================================================
	// Helpful Methods
	//===================================================

	/**
	 * Returns a formatted string representation of this paclet
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		toFormattedString( buffer, 0, false );
		return buffer.toString();
	}

	/**
	 * Writes a formatted string representation of this paclet
	 *
	 * @param buffer The StringBuffer to write the results into
	 * @param indentLevel The current level of indentation that has already been placed on the
	 *                    to the buffer.  If no indentation has been added, then pass 0.
	 * @param shortForm If true, the short key names are used and no indentation is written
	 */
	public void toFormattedString( StringBuffer buffer, int indentLevel, boolean shortForm )
	{
		// Paclet header
		if ( ! shortForm  )  Utils.indent( buffer, indentLevel );

		buffer.append( PACLET ).append( "[" ).append( '\n' );

		// Name
		if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
		buffer.append( ( shortForm ? PACLET_NAME_SHORT : PACLET_NAME ) );
		buffer.append( "->\"" ).append( getName() ).append( "\"," ).append( '\n' );

		// Qualifier
		if ( qualifier != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_QUALIFIER_SHORT : PACLET_QUALIFIER ) );
			buffer.append( "->\"" ).append( qualifier ).append( "\"," ).append( '\n' );
		}

		// Version
		if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
		buffer.append( ( shortForm ? PACLET_VERSION_SHORT : PACLET_VERSION ) );
		buffer.append( "->\"" ).append( getVersion() ).append( "\"," ).append( '\n' );

		// Build Number
		if ( buildNumber != -1 )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_BUILD_NUMBER_SHORT : PACLET_BUILD_NUMBER ) );
			buffer.append( "->" ).append( buildNumber ).append( "," ).append( '\n' );
		}

		// Creator
		if ( creator != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_CREATOR_SHORT : PACLET_CREATOR ) );
			buffer.append( "->\"" ).append( creator ).append( "\"," ).append( '\n' );
		}

		// Creator's Primary URL
		if ( url != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_URL_SHORT : PACLET_URL ) );
			buffer.append( "->\"" ).append( url ).append( "\"," ).append( '\n' );
		}

		// Publisher
		if ( publisher != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_PUBLISHER_SHORT : PACLET_PUBLISHER ) );
			buffer.append( "->\"" ).append( publisher ).append( "\"," ).append( '\n' );
		}

		// Support info
		if ( supportContact != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_SUPPORT_SHORT : PACLET_SUPPORT ) );
			buffer.append( "->\"" ).append( supportContact ).append( "\"," ).append( '\n' );
		}

		// Description
		if ( description != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_DESCRIPTION_SHORT : PACLET_DESCRIPTION ) );
			buffer.append( "->\"" ).append( description ).append( "\"," ).append( '\n' );
		}

		//Unique ID
		if ( id != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			// ID has no short key, so the same key is written in both forms.
			buffer.append( PACLET_ID );
			buffer.append( "->\"" ).append( id ).append( "\"," ).append( '\n' );
		}

		// Category
		if ( categories.length > 0 )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_CATEGORIES_SHORT : PACLET_CATEGORIES ) );
			buffer.append( "->" );

			// A single category is written as a bare string and several as a list, for example
			// Category->{"a","b"}. The SystemID block below follows the same rule.
			if ( categories.length == 1 )
			{
				buffer.append( '"' ).append( categories[0] ).append( '"' );
			}
			else
			{
				buffer.append( "{" );
				for ( int i = 0; i < categories.length; i++ )
				{
					buffer.append( '"' ).append( categories[i] ).append( '"' );
					if ( i < (categories.length - 1) )
					{
						buffer.append( "," );
					}
				}
				buffer.append( "}" );
			}

			buffer.append( "," ).append( '\n' );
		}

		// Mma Version
		if ( mathematicaVersion != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_MATHEMATICAVERSION_SHORT : PACLET_MATHEMATICAVERSION ) );
			buffer.append( "->\"" ).append( mathematicaVersion ).append( "\"," ).append( '\n' );
		}

		// SystemID
		if ( systemIDs.length > 0 )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_SYSTEMID_SHORT : PACLET_SYSTEMID ) );
			buffer.append( "->" );

			if ( systemIDs.length == 1 )
			{
				buffer.append( '"' ).append( systemIDs[0] ).append( '"' );
			}
			else
			{
				buffer.append( "{" );
				for ( int i = 0; i < systemIDs.length; i++ )
				{
					buffer.append( '"' ).append( systemIDs[i] ).append( '"' );
					if ( i < (systemIDs.length - 1) )
					{
						buffer.append( "," );
					}
				}
				buffer.append( "}" );
			}

			buffer.append( "," ).append( '\n' );
		}

		// Backward Compatible
		if ( backwardCompatible != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_BACKWARDCOMPATIBLE_SHORT : PACLET_BACKWARDCOMPATIBLE ) );
			buffer.append( "->\"" ).append( backwardCompatible ).append( "\"," );
			buffer.append( '\n' );
		}

		// Root
		if ( root != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_ROOT_SHORT : PACLET_ROOT ) );
			buffer.append( "->\"" ).append( root ).append( "\"," );
			buffer.append( '\n' );
		}

		// Thumbnail
		if ( thumbnailFile != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( (shortForm ? PACLET_THUMBNAIL_SHORT : PACLET_THUMBNAIL ) );
			buffer.append( "->\"" ).append( thumbnailFile ).append( "\"," ).append( '\n' );
		}

		// Copyright
		if ( copyrightFile != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( (shortForm ? PACLET_COPYRIGHT_SHORT : PACLET_COPYRIGHT ) );
			buffer.append( "->\"" ).append( copyrightFile ).append( "\"," ).append( '\n' );
		}

		// License
		if ( licenseFile != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( (shortForm ? PACLET_LICENSE_SHORT : PACLET_LICENSE) );
			buffer.append( "->\"" ).append( licenseFile ).append( "\"," ).append( '\n' );
		}
		
		// Internal
		if ( isInternal )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( (shortForm ? PACLET_INTERNAL_SHORT : PACLET_INTERNAL) );
			buffer.append( "->" ).append( "True" );
			buffer.append( "," ).append( '\n' );
		}
		
		// Loading
		if ( loadingState != LOADINGSTATE_UNSPECIFIED )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			// 1, 2 and 3 map to Startup, Automatic and Manual, and any other non-zero value prints
			// as None. A value of 0 means unset and is skipped, even though getLoadingState
			// reports it as 3.
			String loadingName = loadingState == LOADINGSTATE_AUTOMATIC 
					? "Automatic" 
					: loadingState == LOADINGSTATE_MANUAL ? "Manual" : loadingState == LOADINGSTATE_STARTUP ? "Startup" : "None";
			buffer.append( (shortForm ? PACLET_LOADING_SHORT  : PACLET_LOADING) );
			buffer.append( "->\"" ).append( loadingName ).append( "\"," ).append( '\n' );			
		}
		

		
		// InstallFromDocRequest
		if ( installFromDocRequest != null )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( (shortForm ? PACLET_INSTALLFROMDOCREQUEST_SHORT : PACLET_INSTALLFROMDOCREQUEST ) );
			buffer.append( "->" ).append( isInstallFromDocRequest() ? "True" : "False" ).append( "," );
			buffer.append( '\n' );
		}

		// Extensions
		if ( extensions.length > 0 )
		{
			if ( ! shortForm )	Utils.indent( buffer, indentLevel + 1 );
			buffer.append( ( shortForm ? PACLET_EXTENSIONS_SHORT : PACLET_EXTENSIONS ) );
			buffer.append( "->" ).append( "{" );
			for ( int i = 0; i < extensions.length; i++ )
			{
				// Extensions nest one level deeper than the Extensions key, so they are indented
				// two levels past the paclet header.
				extensions[i].toFormattedString( buffer, indentLevel + 2, shortForm );
				if ( i < (extensions.length - 1) )
				{
					buffer.append( ",\n" );
				}
			}
			buffer.append( "}," ).append( '\n' );
		}

		// Drop the trailing ",\n" of the last entry
		buffer.setLength( buffer.length() - 2 );
		buffer.append( '\n' );
		
		// Overall Paclet information
		if ( ! shortForm )	Utils.indent( buffer, indentLevel );
		buffer.append( "]" );
	}

	/**
	 * Writes this PacletInfo to the specified file.
	 * @param file The file to write to
	 * @param shortForm If true, the short key names are used
	 * @throws IOException
	 */
	public void writeToFile( java.io.File file, boolean shortForm ) throws java.io.IOException
	{
		StringBuffer pacletGroupText = new StringBuffer( );
		this.toFormattedString( pacletGroupText, 0, shortForm );

		// FileOutputStream replaces any existing content of the file. The text is encoded as UTF-8
		// regardless of the platform default.
		java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream( file ), "UTF-8");

		try
		{
			out.write( pacletGroupText.toString() );
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Validates that this PacletInfo object is correct and has
	 * all of the required information.  If this method completes,
	 * then it is valid.  This also validates every extension of
	 * this PacletInfo.
	 */
	public void validate() throws PacletInfoException
	{
		// No name is available yet, so the detail text is empty. The later errors carry the name.
		if( name == null )
			throw new PacletInfoException( PacletInfoException.NO_NAME, "" );

		if( version == null )
			throw new PacletInfoException( PacletInfoException.NO_VERSION_NUMBER, name );

		// Runs only after the null check above, since matcher rejects a null input.
		if( ! versionNumberPattern.matcher( version ).matches() )
			throw new PacletInfoException( PacletInfoException.BAD_VERSION_NUMBER, name );
			
		if ( mathematicaVersion != null ) { // if mathematicaVersion is undefined we default it
		}

		for( int i = 0; i < extensions.length; i++ )
		{
			// Extensions are validated in order, and the first failure stops the rest.
			extensions[i].validate();
		}
	}



	//===================================================
	// Standard Object Methods
	//===================================================

	/**
	 * This returns true only if the specified object is both
	 * an instance of a PacletInfo reference (or a derived class)
	 * and has the same name, version, and platform qualifier.
	 * Two PacletInfo objects that both report identical qualified
	 * names are equal.
	 */
	public boolean equals( Object other ) 
	{
		if ( other == this ) return true;

		if ( ( other instanceof PacletInfo ) == false ) return false;

		PacletInfo that = (PacletInfo) other;

		// The hash comes only from the qualified name, so different hashes prove different
		// qualified names. That allows a cheap reject before the string compare.
		if ( this.hashCode() != that.hashCode() ) return false;

		return this.getQualifiedName().equals( that.getQualifiedName() );
	}

	/**
	 * Returns the hashcode for this PacletInfo.  This is
	 * based on the hashcode for qualifiedName of this
	 * PacletInfo.
	 */
	public int hashCode()
	{
		int result = hashValue;

		// Zero means "not yet computed". The stored value is 629 + qualifiedName.hashCode(), since
		// 17 * 37 = 629. Storing into the volatile field lets other threads reuse it, and a
		// concurrent recompute only stores the same number again.
		if ( result == 0 ) {
			result = 17;
			result = (37 * result) + getQualifiedName().hashCode();
			hashValue = result;
		}

		return result;
	}

	/**
	 * Implementation of the Cloneable interface
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// The copy is shallow. The extensions, systemIDs and categories arrays are shared with the
		// original, and the cached hash and qualified name are copied with it.
		return super.clone();
	}

	//===================================================
	// Empty Constructor
	//===================================================

	/**
	 * Creates a PacletInfo object with no inital values.
	 */
	public PacletInfo()
	{
		// Empty constructor
	}

	//===================================================
	// Serialization / Persistence
	//===================================================

	/** This is the serialization format number.  It must
	 * be changed every time the persistence format of the
	 * Paclet class changes.
	 */
	private static final int SERIALIZATION_VERSION_CODE = 9;

	// This is a UID for serialization - it should not change.
	private static final long serialVersionUID = 1234572295622776L;

	/** Various constants to store the type of strings / objects */
	private static final int STRING_TYPE_NULL = 0;
	private static final int STRING_TYPE_UTF = 1;
	private static final int OBJECT_TYPE_NULL = 0;

	/** Various constants to store which type of extension we're working with */
	private static final int DOC_EXT_TYPE = 0;
	private static final int KERN_EXT_TYPE = 1;
	private static final int RES_EXT_TYPE = 2;
	private static final int DEMO_EXT_TYPE = 3;
	private static final int FE_EXT_TYPE = 4;
	private static final int TR_EXT_TYPE = 5;
	private static final int GENERIC_EXT_TYPE = 10;

	private static final int OTHER_EXT_TYPE = 100;

	public void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException
	{
		out.writeByte( SERIALIZATION_VERSION_CODE );

		// writeUTF throws on null, so name and version must be set first, as validate requires.
		// Each string is also limited to 65535 encoded bytes.
		out.writeUTF( name );
		out.writeUTF( version );
		out.writeInt( buildNumber );

		// Description
		if ( description == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( description );
		}

		// mathematicaVersion
		if ( mathematicaVersion == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( mathematicaVersion );
		}

		// root
		if ( root == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( root );
		}

		// installFromDocRequest
		if ( installFromDocRequest == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			// The reader only tests this marker against STRING_TYPE_NULL, so any non-zero byte
			// means a Boolean follows.
			out.writeByte( 42 );
			out.writeBoolean( installFromDocRequest.booleanValue() );
		}

		// Extensions
		out.writeShort( extensions.length );
		for ( int i = 0; i < extensions.length; i++ )
		{
			Extension ext = extensions[i];
			// The first matching instanceof wins. A subclass of one of these types must be tested
			// before its superclass, or it would be restored as the superclass.
			if ( ext instanceof DocumentationExtension )
				out.writeByte( DOC_EXT_TYPE );
			else if ( ext instanceof KernelExtension )
				out.writeByte( KERN_EXT_TYPE );
			else if ( ext instanceof ResourceExtension )
				out.writeByte( RES_EXT_TYPE );
			else if( ext instanceof DemonstrationExtension )
				out.writeByte( DEMO_EXT_TYPE );
			else if( ext instanceof FrontEndExtension )
				out.writeByte( FE_EXT_TYPE );
			else if( ext instanceof TextResourceExtension )
				out.writeByte( TR_EXT_TYPE );
			else if( ext instanceof GenericExtension )
				out.writeByte( GENERIC_EXT_TYPE );

			// The bytes written by serialize must be exactly what restore consumes in
			// readExternal, or every field after the extensions is misread.
			ext.serialize( out );
		}

		// qualifier
		if ( qualifier == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( qualifier );
		}

		// The count is written as one byte and read back as a signed byte. Only 0 to 127 entries
		// round-trip, and the same holds for categories below.
		out.writeByte( systemIDs.length );
		for ( int i = 0; i < systemIDs.length; i++ )
		{
			out.writeUTF( systemIDs[i] );
		} 

		if ( backwardCompatible == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( backwardCompatible );
		}

		if ( id == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( id );
		}

		// Version 5 content ----
		
		// creator
		if ( creator == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( creator );
		}

		// U
		if ( url == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( url );
		}

		// SU
		if ( supportContact == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( supportContact );
		}

		out.writeByte( categories.length );
		for ( int i = 0; i < categories.length; i++ )
		{
			out.writeUTF( categories[i] );
		}

		// Version 6 content ----

		if ( thumbnailFile == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( thumbnailFile );
		}

		// Version 7 content ----

		if ( copyrightFile == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( copyrightFile );
		}

		if ( licenseFile == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( licenseFile );
		}
	    
	    // Version 8 content ----
	    out.writeByte( loadingState );
	    
		if ( publisher == null )
		{
			out.writeByte( STRING_TYPE_NULL );
		}
		else
		{
			out.writeByte( STRING_TYPE_UTF );
			out.writeUTF( publisher );
		}
		
		
	    // Version 9 content ----
	    
	    out.writeBoolean( isInternal );
	}

	public void readExternal( java.io.ObjectInput in ) throws java.lang.ClassNotFoundException, java.io.IOException
	{
		// The format code is read first so the reader can stop before fields an older stream never
		// wrote. Only codes above SERIALIZATION_VERSION_CODE are rejected; lower codes load, and
		// every field past what that code wrote keeps its default.
		int serializationVersionCode = in.readByte();

		// The message is the only detail the caller gets, because the stream position after a
		// rejected code is not usable.
		if ( serializationVersionCode > SERIALIZATION_VERSION_CODE )
			throw new java.io.InvalidClassException( "A PacletInfo object was stored in a format that is not " +
					"compatible with this version of the PacletManager." );


		name = in.readUTF();
		version = in.readUTF();
		buildNumber = in.readInt();

		// ----------------------------------------------------------
		// Content that will always be there!
		// ----------------------------------------------------------

		if ( in.readByte() != STRING_TYPE_NULL )
		{
			description = in.readUTF();
		}

		if ( in.readByte() != STRING_TYPE_NULL )
		{
			mathematicaVersion = in.readUTF();
		}

		if ( in.readByte() != STRING_TYPE_NULL )
		{
			root = in.readUTF();
		}

		if ( in.readByte() != STRING_TYPE_NULL )
		{
			// Uses the shared Boolean constants rather than allocating a new Boolean.
			installFromDocRequest = ( in.readBoolean() ) ? Boolean.TRUE : Boolean.FALSE;
		}

		short numExtensions = in.readShort();

		extensions = new Extension[numExtensions];

		for ( int i = 0; i < numExtensions; i++ )
		{
			Extension extension = null;

			// Each type byte must match the one writeExternal chose for that class. An unknown
			// byte aborts, because the length of what follows cannot be known.
			switch ( in.readByte() )
			{
			case DOC_EXT_TYPE:
				extension = new DocumentationExtension( );
				break;

			case KERN_EXT_TYPE:
				extension = new KernelExtension( );
				break;

			case RES_EXT_TYPE:
				extension = new ResourceExtension( );
				break;

			case DEMO_EXT_TYPE:
				extension = new DemonstrationExtension( );
				break;

			case FE_EXT_TYPE:
				extension = new FrontEndExtension( );
				break;

			case TR_EXT_TYPE:
				extension = new TextResourceExtension( );
				break;

			case GENERIC_EXT_TYPE:
				extension = new GenericExtension( );
				break;

			default:
				throw new java.io.InvalidClassException( "An unknown Extension type was encountered during deserialization." );
			}
			// restore must consume exactly the bytes serialize wrote, or the qualifier and every
			// later field are read from the wrong position.
			extension.restore( in );
			extensions[i] = extension;
		}

		if ( in.readByte() != STRING_TYPE_NULL )
		{
			qualifier = in.readUTF();
		}

		// A count of zero or less leaves the existing array, which is the shared empty array on a
		// fresh object.
		byte n = in.readByte();
		if ( n > 0 )
		{
			systemIDs = new String[n];

			for ( int i = 0; i < systemIDs.length; i++ )
			{
				systemIDs[i] = in.readUTF();
			}
		}

		if ( in.readByte() != STRING_TYPE_NULL )
		{
			backwardCompatible = in.readUTF();
		}

		if ( in.readByte() != STRING_TYPE_NULL )
		{
			id = in.readUTF();
		}

		// ----------------------------------------------------------
		// Version 5 content
		// ----------------------------------------------------------

		if( serializationVersionCode > 4 )
		{

			if ( in.readByte() != STRING_TYPE_NULL )
			{
				creator = in.readUTF();
			}

			// U
			if ( in.readByte() != STRING_TYPE_NULL )
			{
				url = in.readUTF();
			}

			// SU
			if ( in.readByte() != STRING_TYPE_NULL )
			{
				supportContact = in.readUTF();
			}

			n = in.readByte();
			if ( n > 0 )
			{
				categories = new String[n];
				for ( int i = 0; i < categories.length; i++ )
				{
					categories[i] = in.readUTF();
				}
			}
		}

		// ----------------------------------------------------------
		// Version 6 content
		// ----------------------------------------------------------

		if( serializationVersionCode > 5 )
		{
			if ( in.readByte() != STRING_TYPE_NULL )
			{
				thumbnailFile = in.readUTF();
			}
		}

		// ----------------------------------------------------------
		// Version 7 content
		// ----------------------------------------------------------

		if( serializationVersionCode > 6 )
		{
			if ( in.readByte() != STRING_TYPE_NULL )
			{
				copyrightFile = in.readUTF();
			}

			if ( in.readByte() != STRING_TYPE_NULL )
			{
				licenseFile = in.readUTF();
			}

		}
	
		// ----------------------------------------------------------
		// Version 8 content
		// ----------------------------------------------------------

		if( serializationVersionCode > 7 )
		{
			// Only the low eight bits of loadingState were written, so the value read back is the
			// same only in the range -128 to 127.
			loadingState = in.readByte();
			if ( in.readByte() != STRING_TYPE_NULL )
			{
				publisher = in.readUTF();
			}
		}

		// ----------------------------------------------------------
		// Version 9 content
		// ----------------------------------------------------------

		if( serializationVersionCode > 8 )
		{
			isInternal = in.readBoolean();
		}

	}



}

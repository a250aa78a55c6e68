package com.lanritec.belvarex.updatemanager.util;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.text.NumberFormat;
import java.util.regex.Pattern;

/**
 * Provides information about the installed release
 *
 */
public class ReleaseInformationProvider
{
	private static final LogHelper oLog = new LogHelper(ReleaseInformationProvider.class);
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: ReleaseInformationProvider.java 180614 2016-03-08 18:21:14Z jdoe $");
	
	// group 1 and 2 correspond to major and minor version respectively. 
	// Group 3 corresponds to everything after the "_".
	// Group 5 corresponds to everything after the second "_" if there is one.
	protected static final String CATALOG_FORMAT_REGEX = "(\\d\\d)-(\\d\\d)(_[sSmM][pPlL](\\d{1,2})(_[sSmM][pPlL](\\d))?)?"; 
	
	// group 1, group 2, and group 3 correspond to major, minor, and service pack version respectively.
	protected static final String STANDARD_FORMAT_REGEX = "(\\d).(\\d).(\\d{1,2})";
	private static final String ML_FORMAT = "[mM][lL]\\d(\\d)?";
	
	/**
	 * Both release patterns accept either a dotted patch of one or two digits or a space and an ML
	 * suffix, never both; "7.3.1 ML2" fails to match.
	 */
	private static final String V7_RELEASE_FORMAT = "7[.]\\d(([.]\\d(\\d)?)?|( "+ML_FORMAT+")?)"; // 7.x, 7.x.x, 7.x.xx, 7.x MLx
	private static final String V8_RELEASE_FORMAT = "8[.]\\d(([.]\\d(\\d)?)?|( "+ML_FORMAT+")?)"; // same as above
	private static final String PEGA = "Pega ";
	
	/**
	 * Provides the current release in catalog format. For example: 06-04_sp2_Internal
	 */
	public static String getCurrentReleaseInCatalogFormat()
	{
		return Constants.DEFAULT_HOTFIX_ENTRY_PRODUCT_VERSION;
	}
	
	/** 
	 * @return true if this installation is a development build of the platform.
	 */
	public static boolean isDevelopmentBuild()
	{
		return BuildInfo.isInternal();
	}
	
	public static boolean isPega7Release(String release){
		return Pattern.matches(V7_RELEASE_FORMAT, release);
	}
	
	public static boolean isPega8Release(String release){
		return Pattern.matches(V8_RELEASE_FORMAT, release);
	}
	
	public static boolean isStandardFormat(String release)
	{
		return Pattern.matches(STANDARD_FORMAT_REGEX, release);
	}
	
	/**
	 * Converts the releaseString string into the Catalog format
	 * 
	 *    Catalog format: 05-04_SP2_INTERNAL OR 07-04, etc
	 *      Standard format: 7.1.x
	 *    05.04.2.Internal OR 07.04.00 OR 08.01.00_sp2 OR 7.4 OR 731_sp3 OR 7.1 ML6, etc
	 */
	public static String convertReleaseToCatalogFormat(String releaseString)
	{
		String strServicePackDetail = "";
		String strMajorVersion = "";
		String strMinorVersion = "";
		StringBuilder sb = new StringBuilder();

		if (releaseString == null)
		{
			throw new IllegalArgumentException("releaseString cannot be null");
		}
		String release = releaseString.trim();
		if (release.isEmpty())
		{
			throw new IllegalArgumentException("releaseString cannot be empty");
		}
		
		// This check must run before the Pega 7 test, since "7.3.1" also matches the Pega 7
		// pattern and would otherwise be rewritten to "07-30_ML1".
		if(isStandardVersionAbove73GA(release)){
			return release;
		}else if(isPega7Release(release)){
			return convertPega7ReleaseToRuleProFormat(release);
		}
		
		// parse service pack detail (if applicable) from the product version string that has format as MAJOR . MINOR . SERVICE PACK DETAIL
		// SERVICE PACK DETAIL is a concatenation of Service pack and Service pack description (separated by a "_")
		String[] strServicePack = release.split("[ _]");
		// For "05.04.2" this yields ["05","04","2"]; only the first two elements are used, so the
		// service pack number written after a dot is lost.
		String[] strMajorMinor = strServicePack[0].split("[.-]");
		
		if (strServicePack.length > 1 && strServicePack[1].trim().length() > 0)
		{
			strServicePackDetail = strServicePack[1].trim();
			if (strServicePack.length > 2 && strServicePack[2].trim().length() > 0)
			{
				// Only the third piece is upper-cased here, but the whole detail is upper-cased
				// again when appended, so "sp2_internal" becomes "SP2_INTERNAL".
				strServicePackDetail = StringUtils.concat(0, strServicePackDetail, "_", strServicePack[2].trim().toUpperCase());
			}
		}

		
		// If legacy version, attempt to get major and minor version from release
		if (strMajorMinor.length > 1)
		{
			// zero pad the major version to 2 digits
			strMajorVersion = zeroPad(strMajorMinor[0].trim(), 2);
			strMinorVersion = zeroPad(strMajorMinor[1].trim(), 2);
			// For majors of 7 and above a single-digit minor is scaled, so "8.1" before this line
			// becomes "08-10", not "08-01".
			strMinorVersion = applyMinorVersionNumberingPolicy(strMajorVersion, strMinorVersion);
		}
		else // Unable to parse/normalize string release product version
		{
			// A release with no dot or dash, such as "731_sp3", reaches this branch and comes back
			// as "xxx_731_sp3".
			oLog.error("Unable to parse/normalize version '" + release + "' to valid release version!");
			// We will prefix 'xxx_' to this unrecognized version directory.
			return "xxx_" + release;
		}
		
		// Build associated release version
		sb.append(strMajorVersion).append("-").append(strMinorVersion);
        
		// Append service pack details (if applicable)
		if (!"".equals(strServicePackDetail))
		{
			sb.append("_").append(strServicePackDetail.toUpperCase());
		}
	
		return sb.toString();
	}
	
	/**
	 * Formats a version string for display, in the form PRODUCT VERSION
	 * eg. (BelvaRex Application Express, 2.3.2)
	 * Will be displayed as "BelvaRex Application Express 2.3.2"
	 * 
	 * @param productName The product name
	 * @param productVersion The version string.
	 */
	public static String formatReleaseForDisplay(String productName, String productVersion)
	{
		if("BelvaRex Process Commander".equals(productName))
		{
			return convertCatalogToDisplayFormat(productVersion);
		}
		return productName + " "+ productVersion;
	}
	
	/**
	 * Converts a catalog format product version to an "externally facing" format
	 * such as "Pega 7.1.1"
	 * 
	 * @param release The catalog format of a Pega 1:1 product
	 * @return The release formatted for external display.
	 */
	public static String convertCatalogToDisplayFormat(String release)
	{
		if(Strings.isNullOrEmpty(release))
		{
			throw new IllegalArgumentException("Must provide a valid release");
		}
		
		StringBuilder sb = StringBuilderFactory.acquire(15);
		sb = sb.append(PEGA);
		
		// Standard releases like "7.1.1" are shown unchanged after the "Pega " prefix.
		if(isStandardFormat(release)){
			sb = sb.append(release);
		}else{	
			// Logic for retrieving the pretty string.
			if(!release.matches("\\d\\d-\\d\\d(_[mM][lL]\\d*)?"))
				throw new IllegalArgumentException(release + " is not in catalog format"); 
			// approach not desirable, but will work
			sb = sb.append((release.charAt(0) == '0') ? release.charAt(1) : release.substring(0, 1));
			sb = sb.append(".");
			sb = sb.append((release.charAt(4) == '0') ? release.charAt(3) : release.substring(3, 4));
			// Any release longer than five characters here carries the "_ML" suffix allowed by the
			// pattern, so substring(8) is the text after "_ML"; "07-10_ML3" shows as "Pega 7.1.3".
			if (release.length() > 5)
			{
				// With "_ML" and no digits the result ends in a bare dot, as in "Pega 7.1.".
				sb.append(".").append(release.substring(8));
			}
			else
			{
				sb.append(".0"); // no ML suffix: show as x.y.0
			}
		}

		return StringBuilderFactory.exchangeForString(sb);
	}

	/*
	 * Converts a Pega 7+ release into the RuleProVersion format.
	 * 
	 * Accepted releases are of form <major>.<x>.<y> or <major>.<x>
	 * 
	 * The result is of format <mj>-<mn>_ML<y> where mj is the 2 digit major version,
	 * mn is the 2 digit minor version after the minor version numbering policy is applied,
	 * and y defaults to 0 when not given.
	 * 
	 *  Example Available Releases :            Generated Version String
	 *  
	 *   7.1.1									07-10_ML1
	 *   7.2									07-20_ML0
	 *   
	 */
	private static String convertPega7ReleaseToRuleProFormat(String releaseString)
	{
		String[] parts = releaseString.split("[.]| [mM][lL]");
		// The Pega 7 pattern also accepts "7.1 ML6"; splitting on the space and ML suffix as well
		// yields the three parts "7", "1" and "6".
		if(parts.length!=3 && parts.length!=2){
			throw new IllegalStateException("Illegal format for Pega 7+ release: " + releaseString);
		}
		
		String major= zeroPad(parts[0].trim(), 2);
		String minor="";
		String patch = "";
		
		if(parts.length==3){
			minor=applyMinorVersionNumberingPolicy(major,zeroPad(parts[1].trim(), 2));
			patch = "ML"+parts[2].trim();
		}else{ // 7.0 highly improbable
			if(parts[1].length() > 1)
				throw new IllegalStateException("Illegal format for Pega7+ release: " + releaseString);
			minor=applyMinorVersionNumberingPolicy(major,zeroPad(parts[1].trim(), 2));
			patch="ML0";
		}
				
		// Example: "7.1.1" gives major "07", minor "10" and patch "ML1", producing "07-10_ML1".
		return major+ "-"+minor + "_" + patch;
	}
	
public static boolean isStandardVersionAbove73GA(String releaseString){
		
		// The standard pattern uses an unescaped dot, so any separator passes it; "7x3x1" matches
		// but splits into one part and throws instead of returning false.
		if(isStandardFormat(releaseString)){
			String[] parts = releaseString.split("[.]");
			if(parts.length!=3)
				throw new IllegalArgumentException("Illegal standard version format for Pega7 release: " + releaseString);
			try{
				int majorVersion = Integer.parseInt(parts[0]);
				// Every standard-format release with a major of 8 or 9 counts as 7.3 or later,
				// whatever its minor.
				if(majorVersion>=8)
					return true;
				else{ // 7.3 onwards
					int minorVersion = Integer.parseInt(parts[1]);
					if(majorVersion==7 && minorVersion>=3)
						return true;
					else
						return false;
				}
						
			}catch(Exception e){
				oLog.error("Unable to parse the version: " + releaseString, e);
				return false;
			}
		}else
			return false;
	}
	
	/**
	 * Provides a zero padded version of the supplied number
	 * @param aNumber - The number (in string format) to zero pad
	 * @param aDigits - Not used; the number is always zero padded to 2 digits
	 */
	@SuppressWarnings("cast")
	private static String zeroPad(final String aNumber, final int aDigits) 
	{
		// Non-numeric input is logged and returned unchanged, so callers may get text such as "x"
		// back.
		String result = aNumber;
		try
		{
			int i = Integer.parseInt(aNumber);
			// NumberFormat.getInstance uses the default locale, so its digits and grouping follow
			// that locale.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumIntegerDigits(2);
			result = (nf.format((long) i));
		}
		catch(Exception e)
		{
			oLog.error("Unable to zero-pad number: ", e);
		}
		return result;
	}
	
	/**
	 * Applies the appropriate minor version numbering policy based on the major
	 * version. For major version 7 and above, a single digit minor version is
	 * turned into its double digit form (1 becomes 10).
	 * @param aMajorVersion the major version
	 * @param aMinorVersion the minor version
	 * @return the 2 digit minor version, or aMinorVersion if it cannot be parsed
	 */
	private static String applyMinorVersionNumberingPolicy(String  aMajorVersion, String aMinorVersion) 
	{
		String correctedMinorVersionNumber = aMinorVersion;
		try
		{
			int mjrVersion = Integer.parseInt(aMajorVersion);
			int mnrVersion = Integer.parseInt(aMinorVersion);
			
			// Pega 7 and beyond
			if (mjrVersion >= 7)
			{
				// Only minors below 10 are scaled, so a two-digit minor such as 12 is kept.
				if(mnrVersion < 10)
					mnrVersion = mnrVersion*10;
			}
			
			correctedMinorVersionNumber = zeroPad(mnrVersion + "", 2);
		}
		catch(Exception e)
		{
			oLog.error("Unable to apply minor version numbering policy: ", e);
		}
		
		return correctedMinorVersionNumber;
	}
	
	/**
	 * Check if the version string is in a valid catalog format
	 * 
	 * @param release the version string
	 * @return true if it is a standard version from 7.3 onwards or matches the catalog format
	 */
	public static boolean isValidCatalogFormatRelease(String release)
	{
		if (Strings.isNullOrEmpty(release)){
			return false;}
		else if(isStandardVersionAbove73GA(release)){
			return true;}
		else{
			// The catalog pattern accepts at most one digit in the second service pack suffix, so
			// "06-04_SP2_ML10" fails.
			return release.matches(CATALOG_FORMAT_REGEX);
		}
	}
	
}

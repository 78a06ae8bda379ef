package com.syberex.scanner;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The purpose of this class is to provide related information when
 * given a VIN value: the make, looked up from the WMI map asset, and
 * the model year, decoded from VIN character position 10.
 *    
 * @see #lookup(String)
 * @see #getVINYear(String)
 *
 */
public final class VINLookup {
	private static final int TAG_KEY = 1;
	private static final int TAG_STRING = 2;
	/**
	 * Zero-based index 9, the 10th VIN character.
	 */
	private static final int VIN_YEAR_BASE_DIGIT = 9;
	/**
	 * Zero-based index 6, the 7th VIN character.
	 */
	private static final int VIN_YEAR_RANGE_DIGIT = 6;
	
	private static final String WMI_MAP_FILE = "wmi.plist";
	/**
	 * I, O and Q are absent, so any VIN containing them, or lowercase letters, fails checkVIN.
	 */
	private static final char[]
			VIN_ALPHABET = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P',
			'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
		
	// Note: VIN_ALPHABET and VIN_CHARACTER_VALUES as well as VIN_CHECK_WEIGHTS 
	// are very closely related and should be changed with great care/caution.
	private static final int[]
			VIN_CHARACTER_VALUES = {
			0, // 0
			1, // 1
			2, // 2
			3, // 3
			4, // 4
			5, // 5
			6, // 6
			7, // 7
			8, // 8
			9, // 9
			1, // A
			2, // B
			3, // C
			4, // D
			5, // E
			6, // F
			7, // G
			8, // H
			1, // J
			2, // K
			3, // L
			4, // M
			5, // N
			7, // P
			9, // R
			2, // S
			3, // T
			4, // U
			5, // V
			6, // W
			7, // X
			8, // Y
			9};// Z
	/**
	 * One weight per VIN position (17). Index 8, the check digit itself, weighs 0, so it does not
	 * affect the sum.
	 */
	private static final int[]
			VIN_CHECK_WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
	
	private final Context context;
	private static VINLookup instance = null;
	private static HashMap wmiMap = null;
	
	private VINLookup(Context context) {
		this.context = context;
		// Parse failures are only printed. The map may be partly or wholly empty, in which case
		// lookup() returns "Unknown Make".
		wmiMap = new HashMap();
		try {
			prepareWMIMap(wmiMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static VINLookup instance() {
		return instance;
	}
	
	public static void init(Context context) {
		if (instance == null)
			 instance = new VINLookup(context);
	}
	
	public VINDetail vinDetail(String vin, String make, String year) {
		return new VINDetail(vin, make, year);
	}
	
	public VINDetail lookup(String vin) {
		String year = Integer.toString(getVINYear(vin));
		// The 3-character WMI prefix is tried first, then the 2-character prefix. The VIN must
		// have at least 3 characters.
		String make = (String)wmiMap.get(vin.substring(0, 3));
		if (make == null) {
			make = (String)wmiMap.get(vin.substring(0, 2));
			if (make == null)
				make = "Unknown Make";
		}
		return new VINDetail(vin, make, year);
	}
	
	private void prepareWMIMap(HashMap map) throws XmlPullParserException, IOException {
		InputStream stream = context.getAssets().open(WMI_MAP_FILE);
		InputStreamReader reader = new InputStreamReader(stream);
		// the reader closes the asset stream too, whether parsing ends or fails
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);
			int eventType = parser.getEventType();
			// Key text is remembered until the next string element's end tag stores the pair.
			// Whitespace text outside key or string tags is ignored.
			int tagType = 0;
			String key = "";
			String string = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equals("key"))
							tagType = TAG_KEY;
						else if (tag.equals("string"))
							tagType = TAG_STRING;
						break;
					case XmlPullParser.END_TAG:
						if (tagType == TAG_STRING) { 
							map.put(key, string);
							key = ""; string = "";
						}
						tagType = 0;
						break;
					case XmlPullParser.TEXT:
						if (tagType == TAG_KEY) 
							key = parser.getText();
						else if (tagType == TAG_STRING) 
							string = parser.getText();
						break;
				}
				eventType = parser.next();
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Decode the vehicle year based on the VIN position 10 character value.
	 * This routine assumes a single 30-year rolling span for lookup values.
	 * In this case, the span will start at 1980 (2010) and extend to 2009 (2039);
	 * the later span is used when VIN position 7 is not a digit.
	 * @param vin a 17-character fixed-length VIN
	 * @return a 4-digit year, or 0 (30) for an unrecognized position 10 character
	 */
	private static int getVINYear(String vin) {
		int year = 0;
		char c = vin.charAt(VIN_YEAR_BASE_DIGIT);
		
		// '1'..'9' give 2001..2009 and letters A..Y give 1980..2000, skipping I, O, Q, U and Z.
		// Any other character, including '0', leaves 0.
		switch (c) {
			case '1': year = 2001; break;
			case '2': year = 2002; break;
			case '3': year = 2003; break;
			case '4': year = 2004; break;
			case '5': year = 2005; break;
			case '6': year = 2006; break;
			case '7': year = 2007; break;
			case '8': year = 2008; break;
			case '9': year = 2009; break;
			//
			case 'A': year = 1980; break;
			case 'B': year = 1981; break;
			case 'C': year = 1982; break;
			case 'D': year = 1983; break;
			case 'E': year = 1984; break;
			case 'F': year = 1985; break;
			case 'G': year = 1986; break;
			case 'H': year = 1987; break;
			case 'J': year = 1988; break;
			case 'K': year = 1989; break;
			case 'L': year = 1990; break;
			case 'M': year = 1991; break;
			case 'N': year = 1992; break;
			case 'P': year = 1993; break;
			case 'R': year = 1994; break;
			case 'S': year = 1995; break;
			case 'T': year = 1996; break;
			case 'V': year = 1997; break;
			case 'W': year = 1998; break;
			case 'X': year = 1999; break;
			case 'Y': year = 2000; break;
		}
		
		// A letter in position 7 moves to the later span. For example, 'A' gives 1980 + 30 = 2010,
		// and an unrecognized character gives 30.
		if (!Character.isDigit(vin.charAt(VIN_YEAR_RANGE_DIGIT))) {
			year += 30;
		}
		
		return year;
	}
	
	/**
	 * Validate the VIN check digit (position 9) using the weighted
	 * transliteration sum modulo 11.
	 * 
	 * @param vin a String representing a number 17 characters in length
	 * @return true if the check digit calculation matches the VIN
	 */
	public static boolean checkVIN(String vin) {
		boolean valid = false;
		int sum = 0;
		// Any length other than exactly 17 returns false.
		int len = 17;
		if (len == vin.length()) {
			for (int index = 0; index < len; index++) {
				// Note: Don't make too many assumptions about character value order!
				int valueIndex = 0;
				// A linear search keeps the values independent of character code order. A
				// character not found leaves valueIndex equal to the alphabet length.
				while ((valueIndex < VIN_ALPHABET.length) && (VIN_ALPHABET[valueIndex] != vin.charAt(index))) {
					valueIndex++;
				}
				// the last two positions must be digits
				if ((valueIndex == VIN_ALPHABET.length) || (index > 14 && valueIndex > 9))
					return valid; // VIN contains illegal character...
				sum += VIN_CHARACTER_VALUES[valueIndex] * VIN_CHECK_WEIGHTS[index];
			}
			// Example: a sum of 351 gives 351 % 11 = 10, so the check digit must be 'X'.
			sum %= 11;
			if (sum == 10 && vin.charAt(8) == 'X') 
				valid = true;
			else if (Character.digit(vin.charAt(8), 10) == sum)
				valid = true;
		}
		return valid;
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing VINLookup. That is why
	 * vinDetail() is an instance method.
	 */
	public class VINDetail {
		public final String vin, make, year;
		public VINDetail(String vin, String make, String year) {
			this.vin = vin; 
			this.make = make; 
			this.year = year;
		}
	}
}

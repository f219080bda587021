package com.jalveza;

import java.util.Locale;

/**
 * Get and convert system language
 *
 */
public class Language
{
	private Language(){}
	/**
	 * 
	 * @return the two-letter code of the system language, "en" if it is not fr, de, en or it
	 */
	public static String get2LetterCode()
	{
		// First two letters of the three-letter ISO code, e.g. "fra" gives "fr", "deu" gives "de";
		// other languages fall back to "en".
		String resultLang = Locale.getDefault().getISO3Language().substring(0,2);
		if (resultLang.compareToIgnoreCase("fr") != 0 && resultLang.compareToIgnoreCase("de") != 0 && resultLang.compareToIgnoreCase("en") != 0 && resultLang.compareToIgnoreCase("it") != 0)
			resultLang = "en";
		
		return resultLang;
	}
}

package com.jalveza.map;

import java.util.Locale;

public class Language {
	
	
	private Language(){
		
	}
	

    public static String get2LetterCode(){
    	// Takes the first two letters of the three-letter code, e.g. "fra" gives "fr", "deu" gives
    	// "de"; other languages fall back to "en". Throws if the default locale has no language.
    	String resultLang = Locale.getDefault().getISO3Language().substring(0,2);
    	if (resultLang.compareToIgnoreCase("fr") != 0 && resultLang.compareToIgnoreCase("de") != 0 && resultLang.compareToIgnoreCase("en") != 0 && resultLang.compareToIgnoreCase("it") != 0)
    		resultLang = "en";
    	return resultLang;
    }

}

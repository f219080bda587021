package com.jalveza.map;

import java.util.Locale;

public class Language {
	
	
	private Language(){
		
	}
	

    public static String get2LetterCode(){
    	// Takes the first two letters of the three-letter code, e.g. "fra" gives "fr". Throws if
    	// the default locale has no language.
    	return Locale.getDefault().getISO3Language().substring(0,2);
    }

}

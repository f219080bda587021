package ch.ellevio.lib.utils;

import android.content.Context;

/**
 * Singleton that reads the library settings from the host app's string resources by name
 * ("pref_name_file" and "plist_parser_cache_mode"), once, with the context of the first
 * getInstance call. Both strings must exist in the app's package.
 */
public class IDsLoader {

	private static IDsLoader instance = null;
	private Context context = null;

	private String prefNameFile = "";
	private String plistParserCacheMode = "";

	private IDsLoader(Context context) {
		this.context = context;
		this.getRessource();
	}

	public static IDsLoader getInstance(Context context) {
		if (instance == null) instance = new IDsLoader(context);
		return instance;
	}

	private void getRessource() {
		// Name of the shared preferences file
		int idTemp = context.getResources().getIdentifier("pref_name_file", "string", context.getPackageName());
		prefNameFile = context.getResources().getString(idTemp);

		// Cache mode of JSONParser, a number as text; empty keeps the parser's default
		idTemp = context.getResources().getIdentifier("plist_parser_cache_mode", "string", context.getPackageName());
		plistParserCacheMode = context.getResources().getString(idTemp);
	}

	public String getPrefNameFile() { return prefNameFile; }

	public String getPlistParserCacheMode() { return plistParserCacheMode; }

}

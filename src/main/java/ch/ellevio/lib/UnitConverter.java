package ch.ellevio.lib;

import android.content.Context;
import android.util.TypedValue;

public class UnitConverter {

	/**
	 * Converts density-independent pixels to pixels for the context's screen, e.g. 40 dp gives
	 * 60 px at density 1.5.
	 */
	public static int convertToDPPixel(int dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

}

/*
 * Shared number formats that use '.' as the decimal separator whatever the default locale, so e.g.
 * TWO_DIGITS prints 3.14159 as "3.14" and never with a comma.
 */
package prinenix.geocam.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GeocamDecimalFormat {
	
	private static DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
	static {
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');
	}
	public static DecimalFormat TWO_DIGITS = new DecimalFormat("0.00",otherSymbols);
	
	public static DecimalFormat INTEGER = new DecimalFormat("#",otherSymbols);
	
	public static DecimalFormat ONE_DIGIT = new DecimalFormat("0.0",otherSymbols);

	public static DecimalFormat ONE_DIGIT_PERCENT = new DecimalFormat("0.0%",otherSymbols);
	
	/**
	 * Optional '#' digits are dropped when zero, so 2.5 prints as "2.5" and 1.0 as "1".
	 */
	public static DecimalFormat UP_TO_FIVE_DIGITS = new DecimalFormat("#.#####",otherSymbols);

	public static DecimalFormat UP_TO_THREE_DIGITS = new DecimalFormat("#.###",otherSymbols);
}

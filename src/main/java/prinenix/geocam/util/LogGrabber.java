/*
 * Builds a plain-text diagnostic report: device name, Android version, then the app's own logcat
 * lines read from a logcat child process. Any failure returns a short message string instead of
 * throwing.
 */
package prinenix.geocam.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import prinenix.geocam.GeoCam;

public class LogGrabber {
	public static String grabLogs() {
		try{
			// "-d" dumps the current buffer and exits, so the read loop ends; "*:S" silences every
			// other tag.
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", GeoCam.PACKAGE_NAME+":V", "*:S"});
			InputStreamReader isr = new InputStreamReader(process.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			
			StringBuilder output =  new StringBuilder();
			output.append(getDeviceName()).append(System.getProperty("line.separator"));
			output.append("Android version: "+Build.VERSION.RELEASE).append(System.getProperty("line.separator"));
			String line;
			while((line = br.readLine()) != null) {
				output.append(line).append(System.getProperty("line.separator"));
			}
			
			br.close();
			isr.close();
			process.destroy();
			return output.toString();
		}
		catch(Exception e) {
			StringBuilder output = new StringBuilder();
			output.append("Could not grab logs: ").append(System.getProperty("line.separator"));
			output.append(e.getMessage());
			return output.toString();
		}
	}
	
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case-sensitive; when the model already begins with the manufacturer's name,
		// only the model is shown, so the name is not doubled.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	
	/**
	 * Uppercases the first letter of each whitespace-separated word and leaves other characters
	 * alone; e.g. "4g phone" becomes "4G Phone", because a leading digit does not use up the
	 * capitalization.
	 */
	private static String capitalize(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		char[] arr = s.toCharArray();
		StringBuilder result = new StringBuilder();
		boolean capitalizeNext = true;
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				result.append(Character.toUpperCase(c));
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			result.append(c);
		}
		return result.toString();
	}
}

package milevik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Replaces any environment variables enclosed in percent signs (%NAME%) with their respective environment variable string value.
	 * 
	 * @param input
	 *            String to replace any environment variable placeholders in.
	 * @return Returns the input string but with placeholder environment variables replaced with their respective value.
	 */
	public static String inlineEnvVariables(String input) {
		Pattern pt = Pattern.compile("\\%([A-Za-z]*)\\%");
		String ret = input;
		Matcher m = pt.matcher(input);
		// how far positions in ret have moved from the matched input
		int shift = 0;

		while (m.find()) {
			String envVar;
			envVar = m.group(1);

			try {
				// Get the env variable.
				String envVarValue = System.getenv(envVar);
				if (envVarValue != null) {
					ret = ret.substring(0, m.start(1) - 1 + shift) + envVarValue + ret.substring(m.end(1) + 1 + shift);
					shift += envVarValue.length() - (m.end(1) - m.start(1) + 2);
				}
			} catch (SecurityException e) {
				// Environment variable failed to load don't fail on just ignore.
			}
		}

		return ret;
	}
}

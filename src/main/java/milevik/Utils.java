package milevik;

import java.io.File;
import java.io.IOException;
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
		Pattern pt = Pattern.compile("\\%([A-Za-z0-9_]*)\\%");
		String ret = input;
		Matcher m = pt.matcher(input);
		// how far positions in ret have moved from the matched input
		int shift = 0;

		while (m.find()) {
			String envVar = m.group(1);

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

	/**
	 * Tells whether a file lies inside the folder that a configured location (a folder path ending in a separator) names.
	 * 
	 * @param location
	 *            The configured location, as it is put in front of the requested names.
	 * @param file
	 *            The file that the location and a requested name make.
	 * @return Returns true if the file's canonical path is under the location's folder.
	 */
	public static boolean isInFolder(String location, File file) throws IOException {
		String folder = new File(location + "x").getCanonicalFile().getParent();
		return folder != null && file.getCanonicalPath().startsWith(folder + File.separator);
	}
}

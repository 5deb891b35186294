/* Stand-in for the maker's string utility: the one member that the plug-in calls. */
package jetbrains.buildServer.util;

public class StringUtil {
	public static boolean isEmptyOrSpaces(String s) {
		return s == null || s.trim().length() == 0;
	}
}

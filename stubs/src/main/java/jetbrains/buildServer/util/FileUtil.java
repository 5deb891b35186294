/* Stand-in for the maker's file utility: the one member that the plug-in calls. */
package jetbrains.buildServer.util;

public class FileUtil {
	/** @return the path with '/' for every separator */
	public static String normalizeSeparator(String path) {
		return path == null ? null : path.replace('\\', '/');
	}
}

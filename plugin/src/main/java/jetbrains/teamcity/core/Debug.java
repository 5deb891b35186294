/*
 * Prints trace lines to standard output only when the platform runs in debug mode and the named
 * option is set to true. A marker records the time it was created, and each report adds the
 * milliseconds passed since then. Reports go through the same option check as plain log calls.
 */
package jetbrains.teamcity.core;

import org.eclipse.core.runtime.Platform;

/**
 * Tracing under the Eclipse debug options of the plug-in, such as jetbrains.teamcity.core/debug/vcs.
 */
public class Debug {
	private static final Debug ourInstance = new Debug();

	public static Debug getInstance() {
		return ourInstance;
	}

	private boolean isEnabled(String option) {
		// Boolean.parseBoolean yields false for an unset, null option, so an option that is
		// missing turns its tracing off.
		return Platform.inDebugMode() && Boolean.parseBoolean(Platform.getDebugOption(option));
	}

	public void log(String option, String message) {
		if (isEnabled(option)) {
			System.out.println(String.format("[%s] %s", option, message)); //$NON-NLS-1$
		}
	}

	public void log(String option, Throwable e) {
		if (isEnabled(option)) {
			System.out.println(String.format("[%s] %s", option, e)); //$NON-NLS-1$
			e.printStackTrace(System.out);
		}
	}

	public TimestampMarker createMarker(String option, String name) {
		return new TimestampMarker(option, name);
	}

	/**
	 * Reports the time passed since it was made.
	 */
	public class TimestampMarker {
		private final String myOption;
		private final String myName;
		private final long myStart = System.currentTimeMillis();

		TimestampMarker(String option, String name) {
			myOption = option;
			myName = name;
		}

		public void report(String message) {
			log(myOption, String.format("%s: %s (%d ms)", myName, message, System.currentTimeMillis() - myStart)); //$NON-NLS-1$
		}

		public TimestampMarker createChild() {
			// The child keeps the parent's option and name but gets its own start time, so it
			// measures from its own creation rather than the parent's.
			return new TimestampMarker(myOption, myName);
		}
	}
}

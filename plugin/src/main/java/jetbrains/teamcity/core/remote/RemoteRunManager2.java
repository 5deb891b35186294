package jetbrains.teamcity.core.remote;

import java.util.HashMap;

/**
 * Keeps the context of each remote-run session, from its preparation to its delayed commit.
 */
public class RemoteRunManager2 {
	private static final HashMap<String, ITCRemoterunContext> ourContexts = new HashMap<String, ITCRemoterunContext>();

	/**
	 * @return the context of the session, a new one for a session not seen before
	 */
	public static synchronized ITCRemoterunContext load(String sessionId) {
		ITCRemoterunContext context = ourContexts.get(sessionId);
		if (context == null) {
			context = new RemoteRunContext();
			ourContexts.put(sessionId, context);
		}
		return context;
	}
}

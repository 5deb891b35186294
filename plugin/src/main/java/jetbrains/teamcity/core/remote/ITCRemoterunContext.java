package jetbrains.teamcity.core.remote;

/**
 * What the version control providers keep of one remote-run session between its preparation and
 * its commit.
 */
public interface ITCRemoterunContext {
	Object get(Object key);

	void put(Object key, Object value);
}

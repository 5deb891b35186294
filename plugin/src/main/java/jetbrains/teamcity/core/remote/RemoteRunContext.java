/*
 * A key-value store for one remote-run session. Both methods synchronize on the instance, so
 * readers and writers on different threads see each other's puts.
 */
package jetbrains.teamcity.core.remote;

import java.util.HashMap;

public class RemoteRunContext implements ITCRemoterunContext {
	private final HashMap<Object, Object> myValues = new HashMap<Object, Object>();

	public synchronized Object get(Object key) {
		return myValues.get(key);
	}

	public synchronized void put(Object key, Object value) {
		myValues.put(key, value);
	}
}

package jetbrains.teamcity.core.remote;

import java.net.URI;

import org.eclipse.core.resources.IResource;

/**
 * A local resource with the revision and the remote id that a remote run sends for it.
 */
public class RemoteResource {
	private final IResource myLocal;
	private final String myRevision;
	private final String myGUID;

	public RemoteResource(IResource local, String revision, String guid) {
		myLocal = local;
		myRevision = revision;
		myGUID = guid;
	}

	public URI getLocalURI() {
		return myLocal.getLocationURI();
	}

	public String getRemoteID() {
		return myGUID;
	}

	public String getRevision() {
		return myRevision;
	}
}

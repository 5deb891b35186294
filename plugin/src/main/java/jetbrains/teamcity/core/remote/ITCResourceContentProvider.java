package jetbrains.teamcity.core.remote;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;

/**
 * The content of a resource as a remote run sends it.
 */
public interface ITCResourceContentProvider {
	InputStream getContent() throws CoreException;

	String getContentId();

	int getType();

	long length();
}

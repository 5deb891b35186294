/*
 * Static helpers used across the plug-in. They build IStatus values from exceptions and messages,
 * map file-system paths and resource mappings to workspace resources, and pack longs into
 * big-endian bytes. The collection helpers use a LinkedHashSet, so duplicates collapse while the
 * order in which items were first seen is kept.
 */
package jetbrains.teamcity.core;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import jetbrains.teamcity.Activator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class Util {

	/**
	 * @return the status of a CoreException, else an error status of the exception
	 */
	public static IStatus createStatus(Throwable e) {
		if (e instanceof CoreException) {
			return ((CoreException) e).getStatus();
		}
		// String.valueOf turns a null message into the text "null", so the Status always gets a
		// string.
		return new Status(IStatus.ERROR, Activator.PLUGIN_ID, String.valueOf(e.getMessage()), e);
	}

	public static IStatus createStatus(int severity, String message) {
		return new Status(severity, Activator.PLUGIN_ID, message);
	}

	public static IStatus createStatus(String message, List<? extends Throwable> errors) {
		// An empty errors list still yields an ERROR status, with no children.
		MultiStatus out = new MultiStatus(Activator.PLUGIN_ID, IStatus.ERROR, message, null);
		for (Throwable e : errors) {
			out.add(createStatus(e));
		}
		return out;
	}

	public static String toNativePath(String path) {
		// Both separator kinds map to the native one. Mixed input such as a/b\c becomes a\b\c on
		// Windows and a/b/c elsewhere.
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * @return the workspace files at these file-system paths, whether they exist or not
	 */
	public static IFile[] findFiles(String[] paths, IProgressMonitor monitor) {
		LinkedHashSet<IFile> out = new LinkedHashSet<IFile>();
		for (String path : paths) {
			// A relative path resolves against the process's working directory. One location can
			// map to several workspace files, for example through nested projects, and every one
			// of them is kept.
			URI uri = new File(path).getAbsoluteFile().toURI();
			out.addAll(Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri)));
		}
		return out.toArray(new IFile[out.size()]);
	}

	public static IPath getLocation(IResource resource) {
		return resource.getLocation();
	}

	/**
	 * @return the resources of the mappings' traversals
	 */
	public static IResource[] traverse(ResourceMapping[] mappings) throws CoreException {
		LinkedHashSet<IResource> out = new LinkedHashSet<IResource>();
		for (ResourceMapping mapping : mappings) {
			// LOCAL_CONTEXT limits the mapping to local state, so no remote contents are
			// consulted.
			for (ResourceTraversal traversal : mapping.getTraversals(ResourceMappingContext.LOCAL_CONTEXT, null)) {
				out.addAll(Arrays.asList(traversal.getResources()));
			}
		}
		return out.toArray(new IResource[out.size()]);
	}

	public static IResource[] getResources(SyncInfo[] infos) {
		List<IResource> out = new ArrayList<IResource>(infos.length);
		for (SyncInfo info : infos) {
			out.add(info.getLocal());
		}
		return out.toArray(new IResource[out.size()]);
	}

	/**
	 * @return the 8 bytes at offset, read as a big-endian long
	 */
	public static long getLong(byte[] bytes, int offset) {
		long out = 0;
		for (int i = 0; i < 8; i++) {
			// Each step shifts the result left by 8 and adds the next byte, masked with 0xFF to
			// drop sign extension. For example, six zero bytes followed by 01 02 give 0x0102.
			out = (out << 8) | (bytes[offset + i] & 0xFF);
		}
		return out;
	}

	/**
	 * Writes value as 8 big-endian bytes at offset.
	 * 
	 * @return bytes
	 */
	public static byte[] putLong(byte[] bytes, int offset, long value) {
		for (int i = 7; i >= 0; i--) {
			// The loop fills from the last index back, so the lowest byte lands last. For example,
			// value 0x0102 puts 01 at offset+6 and 02 at offset+7, the inverse of getLong.
			bytes[offset + i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	public static Version getBundleVersion(Bundle bundle) {
		return bundle.getVersion();
	}
}

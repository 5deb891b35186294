/*
 * Stand-in for EGit's repository mapping: one repository, its work tree, and the repository
 * paths of the workspace resources under it.
 */
package org.eclipse.egit.core.project;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jgit.lib.Repository;

public class RepositoryMapping {
	private final Repository repository;
	private final File workTree;

	RepositoryMapping(Repository repository, File workTree) {
		this.repository = repository;
		this.workTree = workTree;
	}

	public Repository getRepository() {
		return repository;
	}

	public File getWorkTree() {
		return workTree;
	}

	/** @return the resource's path in the repository, "/"-separated, "" for the work tree */
	public String getRepoRelativePath(IResource resource) {
		IPath location = resource.getLocation();
		IPath root = new Path(workTree.getAbsolutePath());
		if (location == null || !root.isPrefixOf(location))
			return null;
		return location.removeFirstSegments(root.segmentCount()).setDevice(null).makeRelative().toString();
	}
}

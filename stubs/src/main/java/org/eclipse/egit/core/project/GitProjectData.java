/*
 * Stand-in for EGit's project data: the Git side of a project that is shared with GitProvider.
 */
package org.eclipse.egit.core.project;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.util.FS;
import org.eclipse.team.core.RepositoryProvider;

public class GitProjectData {
	private final IProject project;

	private GitProjectData(IProject project) {
		this.project = project;
	}

	/** @return the data of a project shared with Git, else null */
	public static GitProjectData get(IProject project) {
		if (project == null || RepositoryProvider.getProvider(project, GitProvider.ID) == null)
			return null;
		return new GitProjectData(project);
	}

	/** @return the mapping of a resource to the repository whose work tree holds it, else null */
	public RepositoryMapping getRepositoryMapping(IResource resource) {
		if (!project.equals(resource.getProject()))
			return null;
		IPath location = resource.getLocation();
		for (File dir = location == null ? null : location.toFile(); dir != null; dir = dir.getParentFile()) {
			File gitDir = RepositoryCache.FileKey.resolve(new File(dir, ".git"), FS.DETECTED); //$NON-NLS-1$
			if (gitDir != null) {
				try {
					return new RepositoryMapping(RepositoryCache.open(RepositoryCache.FileKey.exact(gitDir, FS.DETECTED)), dir);
				} catch (IOException e) {
					return null;
				}
			}
		}
		return null;
	}
}

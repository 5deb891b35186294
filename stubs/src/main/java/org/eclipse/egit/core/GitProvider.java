/*
 * Stand-in for EGit's Team provider: the RepositoryProvider that a project is shared with
 * (registered in plugin.xml). The project's Git data lives in GitProjectData.
 */
package org.eclipse.egit.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.team.core.RepositoryProvider;

public class GitProvider extends RepositoryProvider {
	public static final String ID = "org.eclipse.egit.core.GitProvider"; //$NON-NLS-1$

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public void configureProject() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}
}

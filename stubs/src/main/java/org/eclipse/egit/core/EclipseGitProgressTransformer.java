/*
 * Stand-in for EGit's progress transformer: reports JGit progress to an Eclipse progress monitor.
 */
package org.eclipse.egit.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.lib.ProgressMonitor;

public class EclipseGitProgressTransformer implements ProgressMonitor {
	private final IProgressMonitor root;

	public EclipseGitProgressTransformer(IProgressMonitor monitor) {
		root = monitor;
	}

	public void start(int totalTasks) {
	}

	public void beginTask(String title, int totalWork) {
		root.subTask(title);
	}

	public void update(int completed) {
		root.worked(completed);
	}

	public void endTask() {
	}

	public boolean isCancelled() {
		return root.isCanceled();
	}
}

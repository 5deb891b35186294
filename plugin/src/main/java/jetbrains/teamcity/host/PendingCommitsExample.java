/*
 * Runs inside the started runtime. It imports the Git working tree given as its single argument as
 * a workspace project at that location, and maps the project to EGit's provider. For each
 * change-set manager of the plug-in's provider, it refreshes that manager's Git subscriber over
 * all roots and waits for the refresh to end. It then prints each pending commit with its files
 * and their sync kinds. Finally it walks the project and prints each file whose sync state is not
 * IN_SYNC.
 */
package jetbrains.teamcity.host;

import java.io.File;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.vcs.git.GitCommit;
import jetbrains.teamcity.vcs.git.v0_9.GitSubscriber;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;

/**
 * The IDE's part, run inside the headless host: imports a Git working tree as a project, shares it
 * with Git, refreshes, and prints the pending commits and the outgoing files.
 */
public class PendingCommitsExample {

	public static void main(String[] args) throws Exception {
		// The argument must be a folder holding a .git directory. Anything else prints the usage
		// and returns without touching the workspace.
		if (args.length != 1 || !new File(args[0], ".git").isDirectory()) {
			System.err.println("usage: start.sh <Git working tree>"); //$NON-NLS-1$
			return;
		}
		File tree = new File(args[0]).getAbsoluteFile();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The project takes the folder's name, so project.create throws if a project of that name
		// already exists in the workspace.
		IProject project = workspace.getRoot().getProject(tree.getName());
		IProjectDescription description = workspace.newProjectDescription(project.getName());
		description.setLocation(new Path(tree.getPath()));
		project.create(description, null);
		project.open(null);
		RepositoryProvider.map(project, "org.eclipse.egit.core.GitProvider"); //$NON-NLS-1$

		for (ActiveChangeSetManager manager : Activator.getDefault().getProvider().getChangeSetManager().managers()) {
			final GitSubscriber subscriber = (GitSubscriber) ((SubscriberChangeSetManager) manager).getSubscriber();
			subscriber.refresh(subscriber.roots(), IResource.DEPTH_INFINITE, new NullProgressMonitor());
			// A join can return while another refresh run is already scheduled, so the loop
			// repeats until the refresh job is in state NONE.
			do {
				subscriber.getRefreshSchedule().join();
			} while (subscriber.getRefreshSchedule().getState() != Job.NONE);

			for (ChangeSet set : manager.getSets()) {
				GitCommit commit = (GitCommit) set;
				System.out.println(String.format("commit %s %s", commit.id(), commit.getTitle())); //$NON-NLS-1$
				for (IResource resource : commit.getResources()) {
					if (resource.getType() == IResource.FILE) {
						System.out.println(String.format("  %s: %s", resource.getProjectRelativePath(), //$NON-NLS-1$
								SyncInfo.kindToString(commit.getKind(resource.getFullPath()))));
					}
				}
			}
			System.out.println("outgoing files:"); //$NON-NLS-1$
			project.accept(new IResourceVisitor() {
				public boolean visit(IResource resource) throws CoreException {
					SyncInfo info = subscriber.getSyncInfo(resource);
					if (resource.getType() == IResource.FILE && info != null && info.getKind() != SyncInfo.IN_SYNC) {
						System.out.println(String.format("  %s: %s", resource.getProjectRelativePath(), SyncInfo.kindToString(info.getKind()))); //$NON-NLS-1$
					}
					// Returning false for .git stops the visitor from descending into the
					// repository's own files.
					return !resource.getName().equals(".git"); //$NON-NLS-1$
				}
			}, IResource.DEPTH_INFINITE, IContainer.INCLUDE_PHANTOMS);
		}
	}
}

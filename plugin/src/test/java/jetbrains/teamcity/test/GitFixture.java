package jetbrains.teamcity.test;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;
import java.lang.reflect.Field;
import java.util.Map;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.vcs.git.v0_9.GitChangeSetManager;
import jetbrains.teamcity.vcs.git.v0_9.GitSubscriber;
import jetbrains.teamcity.vcs.git.v0_9.GitTeamProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * A bare origin and a clone of it with one pushed commit, imported as a workspace project and
 * shared with Git.
 */
public class GitFixture {
	public final File origin;
	public final File work;
	public final Git git;
	public final IProject project;
	private static long ourTime = System.currentTimeMillis();

	public GitFixture(String name) throws Exception {
		File dir = Files.createTempDirectory(name).toFile();
		origin = new File(dir, "origin.git");
		work = new File(dir, name);
		Git.init().setBare(true).setDirectory(origin).call();
		git = Git.init().setDirectory(work).call();
		StoredConfig config = git.getRepository().getConfig();
		config.setString("remote", "origin", "url", origin.getAbsolutePath());
		config.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
		config.setString("branch", "master", "remote", "origin");
		config.setString("branch", "master", "merge", "refs/heads/master");
		config.save();
		commit("base", "base.txt", "base\n", "old.txt", "old\n", "same.txt", "same\n");
		push();
		// no marker for the missing encoding: its delta, made later by a job, would schedule a refresh
		InstanceScope.INSTANCE.getNode(ResourcesPlugin.PI_RESOURCES).putInt(ResourcesPlugin.PREF_MISSING_ENCODING_MARKER_SEVERITY, -1);
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		description.setLocation(new Path(work.getAbsolutePath()));
		project.create(description, null);
		project.open(null);
		RepositoryProvider.map(project, GitProvider.ID);
		settle(); // the refresh that sharing the project scheduled
	}

	/**
	 * @return an author a second later than the last: the code orders commits by their time
	 */
	private static PersonIdent ident() {
		return new PersonIdent("test", "test@localhost", new Date(ourTime += 1000), TimeZone.getDefault());
	}

	/**
	 * Writes each path with the content that follows it (null deletes it) and commits.
	 */
	public RevCommit commit(String message, String... pathsAndContents) throws Exception {
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			File file = new File(work, pathsAndContents[i]);
			if (pathsAndContents[i + 1] == null) {
				git.rm().addFilepattern(pathsAndContents[i]).call();
			} else {
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), pathsAndContents[i + 1]);
				git.add().addFilepattern(pathsAndContents[i]).call();
			}
		}
		RevCommit commit = git.commit().setMessage(message).setCommitter(ident()).setAuthor(ident()).call();
		if (project != null) {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			settle(); // the refresh that the change scheduled
		}
		return commit;
	}

	public void push() throws Exception {
		git.push().setRemote("origin").call();
		git.fetch().setRemote("origin").call();
	}

	/**
	 * Commits a file in another clone of origin and pushes it to the ref.
	 */
	public RevCommit pushElsewhere(String ref, String path, String content) throws Exception {
		File other = Files.createTempDirectory("other").toFile();
		Git git = Git.cloneRepository().setURI(origin.getAbsolutePath()).setDirectory(other).call();
		Files.writeString(new File(other, path).toPath(), content);
		git.add().addFilepattern(path).call();
		RevCommit commit = git.commit().setMessage("elsewhere").setCommitter(ident()).setAuthor(ident()).call();
		git.push().setRefSpecs(new RefSpec("HEAD:" + ref)).call();
		return commit;
	}

	/**
	 * Runs the subscriber's refresh and waits for it.
	 */
	public static void refresh() throws Exception {
		GitSubscriber subscriber = GitSubscriber.getInstance();
		subscriber.refresh(subscriber.roots(), IResource.DEPTH_INFINITE, new NullProgressMonitor());
		settle();
	}

	/**
	 * Waits until no refresh is scheduled: one that finds new refs schedules another.
	 */
	public static void settle() throws InterruptedException {
		Job job = GitSubscriber.getInstance().getRefreshSchedule();
		do {
			job.join();
		} while (job.getState() != Job.NONE);
	}

	/**
	 * @return the GitChangeSetManager that the plug-in's start joined
	 */
	public static GitChangeSetManager manager() {
		for (ActiveChangeSetManager manager : Activator.getDefault().getProvider().getChangeSetManager().managers()) {
			if (manager instanceof GitChangeSetManager)
				return (GitChangeSetManager) manager;
		}
		return null;
	}

	public void dispose() throws Exception {
		RepositoryProvider.unmap(project);
		project.delete(false, true, null);
		// the subscriber keeps a provider per repository it has seen; the next test's must come first
		Field field = GitSubscriber.class.getDeclaredField("myProviderCache");
		field.setAccessible(true);
		Map<?, ?> cache = (Map<?, ?>) field.get(GitSubscriber.getInstance());
		for (Object provider : cache.values()) {
			((GitTeamProvider) provider).dispose();
		}
		cache.clear();
	}
}

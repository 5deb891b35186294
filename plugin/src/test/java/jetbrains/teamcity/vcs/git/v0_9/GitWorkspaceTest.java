/*
 * Checks how GitWorkspace chooses the local and remote ref pair for a project and how it lists
 * refs. Workspace preferences, and then project persistent properties, override the pair detected
 * from HEAD. Changing these preferences schedules a subscriber refresh, so tearDown resets them
 * and waits for that refresh before deleting projects. The project "plain" has no Git provider and
 * stands for a project without a repository.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.test.GitFixture;
import jetbrains.teamcity.test.OsgiRunner;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class GitWorkspaceTest {
	/**
	 * The store values for LOCAL and REMOTE take effect only while this switch is true.
	 */
	private static final String ENABLE = "jetbrains.teamcity.vcs.git.enable.refs.props";
	private static final String LOCAL = "jetbrains.teamcity.vcs.git.localref";
	private static final String REMOTE = "jetbrains.teamcity.vcs.git.remoteref";
	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private final GitWorkspace workspace = new GitWorkspace();
	private GitFixture fx;
	private IProject plain;

	@Before
	public void setUp() throws Exception {
		fx = new GitFixture("refs");
		// Created with the default location and never mapped to a provider, unlike the fixture
		// project.
		plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		plain.create(null);
		plain.open(null);
	}

	@After
	public void tearDown() throws Exception {
		store.setValue(ENABLE, false);
		store.setToDefault(LOCAL);
		store.setToDefault(REMOTE);
		// Waits for the refresh the preference resets may have scheduled, before the projects are
		// deleted.
		GitFixture.settle();
		plain.delete(true, null);
		fx.dispose();
	}

	private void assertRefs(IProject project, boolean keepHead, String local, String remote) {
		// getRefSpec answers a two-element array, local ref first and remote ref second.
		assertArrayEquals(new String[] { local, remote }, workspace.getRefSpec(project, keepHead));
	}

	private static TreeSet<String> set(String... refs) {
		return new TreeSet<String>(Arrays.asList(refs));
	}

	@Test
	public void detectionFromHead() throws Exception {
		// On branch master keepHead yields "HEAD", while false yields the branch ref; the remote
		// ref comes from the branch's tracking config.
		assertRefs(fx.project, true, "HEAD", "refs/remotes/origin/master");
		assertRefs(fx.project, false, "refs/heads/master", "refs/remotes/origin/master");
		// Without a repository the pair falls back to "HEAD" and "remotes/origin/master", with no
		// "refs/" prefix.
		assertRefs(plain, true, "HEAD", "remotes/origin/master");

		fx.git.checkout().setName("topic").setCreateBranch(true).call();
		// The new branch topic has no tracking config, so the same fallback pair appears.
		assertRefs(fx.project, true, "HEAD", "remotes/origin/master");

		Repository repo = fx.git.getRepository();
		// Passing true detaches HEAD, and the forced update points it straight at the remote
		// commit.
		RefUpdate detach = repo.updateRef("HEAD", true);
		detach.setNewObjectId(repo.resolve("refs/remotes/origin/master"));
		detach.forceUpdate();
		// With no branch checked out, even keepHead false yields "HEAD", and the remote ref stays
		// the full tracking ref.
		assertRefs(fx.project, false, "HEAD", "refs/remotes/origin/master");
	}

	@Test
	public void settingsComeFirst() throws Exception {
		store.setValue(ENABLE, true);
		store.setValue(LOCAL, "refs/heads/workspace");
		store.setValue(REMOTE, "refs/remotes/origin/workspace");
		// Once enabled, the workspace values win over detection from HEAD.
		assertRefs(fx.project, true, "refs/heads/workspace", "refs/remotes/origin/workspace");

		fx.project.setPersistentProperty(Constants.ProjectProps.GIT_LOCAL_REF_KEY, "refs/heads/project");
		fx.project.setPersistentProperty(Constants.ProjectProps.GIT_REMOTE_REF_KEY, "refs/remotes/origin/project");
		fx.project.setPersistentProperty(Constants.ProjectProps.GIT_ENABLE_PROJECT_PROPS, "true");
		// Project properties stay ignored while only GIT_ENABLE_PROJECT_PROPS is set.
		assertRefs(fx.project, true, "refs/heads/workspace", "refs/remotes/origin/workspace");
		fx.project.setPersistentProperty(Constants.ProjectProps.GIT_ENABLE_REFS_SETTINGS, "true");
		// With GIT_ENABLE_REFS_SETTINGS also "true", the project values override the workspace
		// ones.
		assertRefs(fx.project, true, "refs/heads/project", "refs/remotes/origin/project");

		fx.project.setPersistentProperty(Constants.ProjectProps.GIT_REMOTE_REF_KEY, null);
		// Dropping only the remote ref key makes the whole pair fall back to detection, not to the
		// store values and not to a half-project pair.
		assertRefs(fx.project, true, "HEAD", "refs/remotes/origin/master");
		store.setValue(ENABLE, false);
		fx.project.setPersistentProperty(Constants.ProjectProps.GIT_ENABLE_REFS_SETTINGS, "false");
		assertRefs(fx.project, true, "HEAD", "refs/remotes/origin/master");
	}

	@Test
	public void listsLocalAndRemoteRefs() throws Exception {
		fx.git.branchCreate().setName("topic").call();
		// A second shared project shows that the no-argument variants gather refs from every Git
		// project in the workspace.
		GitFixture other = new GitFixture("refs2");
		try {
			other.git.branchCreate().setName("other").call();
			// Local refs are listed as short branch names plus "HEAD", remote refs without the
			// "refs/remotes/" prefix.
			assertEquals(set("HEAD", "master", "topic"), set(workspace.getAllLocalRefs(fx.project)));
			assertEquals(set("origin/master"), set(workspace.getAllRemoteRefs(fx.project)));
			// A project without a repository still lists "HEAD" and no remote refs.
			assertEquals(set("HEAD"), set(workspace.getAllLocalRefs(plain)));
			assertEquals(set(), set(workspace.getAllRemoteRefs(plain)));
			assertEquals(set("HEAD", "master", "topic", "other"), set(workspace.getAllLocalRefs()));
			assertEquals(set("origin/master"), set(workspace.getAllRemoteRefs()));
		} finally {
			other.dispose();
		}
	}

	@Test
	public void changingTheRefsRefreshes() throws Exception {
		RevCommit pending = fx.commit("pending", "base.txt", "pending\n");
		// topic starts at origin's master, so its one commit is the only one it has pending.
		fx.git.checkout().setName("topic").setCreateBranch(true).setStartPoint("refs/remotes/origin/master").call();
		RevCommit topic = fx.commit("topic", "topic.txt", "topic\n");
		fx.git.checkout().setName("master").call();
		GitFixture.refresh();
		GitChangeSetManager manager = GitFixture.manager();
		// Before any setting, master's single pending commit is the first change set.
		assertEquals(pending.name(), ((GitCommit) manager.getSets()[0]).id());

		// Only preference changes follow, with no explicit refresh call, so the new sets show that
		// the changes scheduled a refresh themselves.
		store.setValue(ENABLE, true);
		store.setValue(REMOTE, "refs/remotes/origin/master");
		store.setValue(LOCAL, "refs/heads/topic");
		GitFixture.settle();
		assertEquals(1, manager.getSets().length);
		// With the local ref now topic, master's pending commit is gone, and only topic's commit
		// remains as a change set.
		assertEquals(topic.name(), ((GitCommit) manager.getSets()[0]).id());
	}
}

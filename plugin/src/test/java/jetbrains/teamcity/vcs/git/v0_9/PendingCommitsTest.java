/*
 * Checks how GitSubscriber follows shared projects and turns unpushed commits into outgoing sync
 * info and change sets. Each test starts from a fresh fixture, commits locally, and calls refresh,
 * which runs the subscriber refresh and waits until no further refresh is scheduled. manager()
 * finds the GitChangeSetManager whose sets hold the pending commits. Further tests cover what
 * schedules a refresh, GitUtils.classifyChange over tree walks, and the byte round trip of
 * GitRemoteResource.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import static jetbrains.teamcity.test.GitFixture.manager;
import static jetbrains.teamcity.test.GitFixture.refresh;
import static org.eclipse.team.core.synchronize.SyncInfo.ADDITION;
import static org.eclipse.team.core.synchronize.SyncInfo.CHANGE;
import static org.eclipse.team.core.synchronize.SyncInfo.DELETION;
import static org.eclipse.team.core.synchronize.SyncInfo.IN_SYNC;
import static org.eclipse.team.core.synchronize.SyncInfo.OUTGOING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.teamcity.test.GitFixture;
import jetbrains.teamcity.test.OsgiRunner;
import jetbrains.teamcity.vcs.git.GitChangeType;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class PendingCommitsTest {
	private final GitSubscriber subscriber = GitSubscriber.getInstance();
	private GitFixture fx;

	@Before
	public void setUp() throws Exception {
		fx = new GitFixture("pending");
	}

	@After
	public void tearDown() throws Exception {
		fx.dispose();
	}

	private boolean isRoot() {
		// roots() lists the projects the subscriber covers.
		return Arrays.asList(subscriber.roots()).contains(fx.project);
	}

	private int kind(String path) throws Exception {
		return subscriber.getSyncInfo(fx.project.getFile(path)).getKind();
	}

	@Test
	public void rootsFollowSharingAndProjectState() throws Exception {
		// A project is a root only while it is open and mapped to the Git provider.
		assertTrue(isRoot());
		fx.project.close(null);
		assertFalse(isRoot());
		fx.project.open(null);
		assertTrue(isRoot());
		RepositoryProvider.unmap(fx.project);
		assertFalse(isRoot());
		RepositoryProvider.map(fx.project, GitProvider.ID);
		assertTrue(isRoot());
	}

	@Test
	public void refreshShowsOutgoingChanges() throws Exception {
		// One commit adds a file in a subdirectory and one with a non-ASCII name, changes base.txt
		// and deletes old.txt, with null as the deletion marker; same.txt stays as pushed.
		fx.commit("one", "dir/added.txt", "added\n", "base.txt", "changed\n", "old.txt", null, "\u00fcber.txt", "\u00fcber\n");
		refresh();
		assertEquals(OUTGOING | ADDITION, kind("dir/added.txt"));
		assertEquals(OUTGOING | ADDITION, kind("\u00fcber.txt"));
		assertEquals(OUTGOING | CHANGE, kind("base.txt"));
		assertEquals(OUTGOING | DELETION, kind("old.txt"));
		assertEquals(IN_SYNC, kind("same.txt"));

		GitTeamProvider provider = subscriber.getProvider();
		NullProgressMonitor monitor = new NullProgressMonitor();
		SyncInfoTree tree = provider.tree(fx.project, IResource.DEPTH_INFINITE, monitor);
		assertEquals(4, tree.size());
		assertEquals(OUTGOING | ADDITION, tree.getSyncInfo(fx.project.getFile("dir/added.txt")).getKind());
		assertEquals(OUTGOING | DELETION, tree.getSyncInfo(fx.project.getFile("old.txt")).getKind());
		// status answers the same kinds for single files as the sync info above.
		assertEquals(OUTGOING | CHANGE, provider.status(fx.project.getFile("base.txt"), monitor).getKind());
		assertEquals(IN_SYNC, provider.status(fx.project.getFile("same.txt"), monitor).getKind());
	}

	@Test
	public void pendingCommitsAreChangeSets() throws Exception {
		RevCommit one = fx.commit("one", "added.txt", "added\n", "base.txt", "changed\n");
		RevCommit two = fx.commit("two", "old.txt", null);
		refresh();
		GitChangeSetManager manager = manager();
		assertEquals(2, manager.getSets().length);
		// Each pending commit is one change set, found by commit id; kinds are looked up by the
		// file's full workspace path.
		GitCommit first = manager.find(one.name());
		assertEquals(OUTGOING | ADDITION, first.getKind(fx.project.getFile("added.txt").getFullPath()));
		assertEquals(OUTGOING | CHANGE, first.getKind(fx.project.getFile("base.txt").getFullPath()));
		assertEquals(OUTGOING | DELETION, manager.find(two.name()).getKind(fx.project.getFile("old.txt").getFullPath()));

		RevCommit three = fx.commit("three", "same.txt", "changed\n");
		refresh();
		assertEquals(3, manager.getSets().length);
		// A further refresh keeps the existing set object for commit one rather than rebuilding
		// it.
		assertSame(first, manager.find(one.name()));
		assertEquals(OUTGOING | CHANGE, manager.find(three.name()).getKind(fx.project.getFile("same.txt").getFullPath()));

		fx.push();
		refresh();
		// After the push nothing is pending, so no sets remain and lookups return null.
		assertEquals(0, manager.getSets().length);
		assertNull(manager.find(one.name()));
	}

	@Test
	public void refreshTriggers() throws Exception {
		final AtomicInteger scheduled = new AtomicInteger();
		// Counts each scheduling of the refresh job, so the assertions see how many refreshes a
		// trigger caused.
		JobChangeAdapter counter = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				scheduled.incrementAndGet();
			}
		};
		// A scan and settle before the listener is added, so changes found earlier are not
		// counted.
		subscriber.getProvider().getGitRepo().scanForRepoChanges(); // as EGit does now and then
		GitFixture.settle();
		subscriber.getRefreshSchedule().addJobChangeListener(counter);
		try {
			Files.writeString(new File(fx.work, "base.txt").toPath(), "git\n");
			fx.git.add().addFilepattern("base.txt").call();
			// The commit goes through JGit alone, bypassing the workspace, so only the repository
			// scan below can notice the moved ref.
			fx.git.commit().setMessage("refs change").call();
			subscriber.getProvider().getGitRepo().scanForRepoChanges();
			GitFixture.settle();
			// Exactly one scheduling is expected for the new commit, with no second one following
			// from it.
			assertEquals("a new commit schedules a refresh, which schedules no other", 1, scheduled.get());

			scheduled.set(0);
			// Creating a file through the workspace API is the other trigger, again expected to
			// schedule exactly once.
			fx.project.getFile("inside.txt").create(new ByteArrayInputStream(new byte[0]), true, null);
			GitFixture.settle();
			assertEquals("a change inside the project", 1, scheduled.get());
		} finally {
			subscriber.getRefreshSchedule().removeJobChangeListener(counter);
		}
	}

	/**
	 * Builds a tree walk with the commit's tree at index 0 and each parent's tree after it: 1 tree
	 * for a root commit, 2 for an ordinary one, 3 for a merge. It is recursive so a path filter
	 * can match files in subdirectories.
	 */
	private GitChangeType classify(RevCommit commit, String path) throws Exception {
		RevWalk walk = new RevWalk(fx.git.getRepository());
		TreeWalk tw = new TreeWalk(fx.git.getRepository());
		tw.setRecursive(true);
		tw.setFilter(PathFilter.create(path));
		tw.addTree(walk.parseCommit(commit).getTree());
		for (RevCommit parent : commit.getParents()) {
			tw.addTree(walk.parseCommit(parent).getTree());
		}
		// The path must exist in at least one of the trees, or no entry would reach
		// classifyChange.
		assertTrue(tw.next());
		return GitUtils.classifyChange(tw.getTreeCount(), tw);
	}

	@Test
	public void classifyChange() throws Exception {
		RevCommit root = null;
		// log runs from HEAD backwards, so the last commit seen is the oldest one, the fixture's
		// base commit.
		for (RevCommit commit : fx.git.log().call()) {
			root = commit;
		}
		// A root commit has only its own tree, so any file in it counts as added.
		assertEquals(GitChangeType.ADDED, classify(root, "base.txt"));
		assertEquals(GitChangeType.MODIFIED, classify(fx.commit("content", "base.txt", "changed\n"), "base.txt"));
		assertEquals(GitChangeType.DELETED, classify(fx.commit("deletion", "old.txt", null), "old.txt"));
		// The content is written again unchanged, so only the executable bit differs; the
		// assertTrue fails the test where the file system cannot set it.
		assertTrue(new File(fx.work, "same.txt").setExecutable(true));
		assertEquals(GitChangeType.FILE_MODE_CHANGED, classify(fx.commit("mode", "same.txt", "same\n"), "same.txt"));

		fx.git.checkout().setName("side").setCreateBranch(true).setStartPoint(root).call();
		fx.commit("side", "side.txt", "side\n");
		fx.git.checkout().setName("master").call();
		// The merge of side into master has master's commit and side's commit as parents, giving
		// three trees.
		fx.git.merge().include(fx.git.getRepository().getRef("side")).call();
		RevCommit merge = new RevWalk(fx.git.getRepository()).parseCommit(fx.git.getRepository().resolve("HEAD"));
		assertEquals(2, merge.getParentCount());
		assertEquals(GitChangeType.UNCHANGED, classify(merge, "side.txt"));
		// side.txt matches side's version and base.txt matches master's, and both are expected to
		// be UNCHANGED in the merge.
		assertEquals(GitChangeType.UNCHANGED, classify(merge, "base.txt"));
	}

	@Test
	public void syncBytesRoundTrip() {
		// A 40-character hex id, the length of a commit name; the GUID uses the same form
		// getResourceURI returns.
		String revision = "0123456789abcdef0123456789abcdef01234567";
		String guid = "jetbrains.git://" + revision + "||dir/sub/file.txt";
		GitSubscriber.GitRemoteResource remote = subscriber.new GitRemoteResource(fx.project.getFile("base.txt"), OUTGOING | CHANGE,
				revision, guid);
		// Rebuilt from asBytes alone, the resource should give back the revision, the GUID and the
		// outgoing direction from kind OUTGOING | CHANGE.
		GitSubscriber.GitRemoteResource read = subscriber.new GitRemoteResource(fx.project.getFile("base.txt"), remote.asBytes());
		assertEquals(revision, read.getRevision());
		assertEquals(guid, read.getGUID());
		assertTrue(read.hasOutgoingChange());
		assertFalse(read.hasIncomingChange());
	}
}

/*
 * Checks the remote run path of GitSubscriber: prepare records in a run context where the pending
 * commits must go, and doDelayedCommit later pushes them, merging with origin if it has moved.
 * Context keys are QualifiedNames whose qualifier holds the repository's directory, so each
 * repository keeps its own entries. The prepare helper refreshes, collects sync info for the given
 * files, loads the context by session name and calls prepare. The last test maps JGit push results
 * to status severities.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import static org.eclipse.team.core.synchronize.SyncInfo.ADDITION;
import static org.eclipse.team.core.synchronize.SyncInfo.CHANGE;
import static org.eclipse.team.core.synchronize.SyncInfo.OUTGOING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.core.remote.RemoteRunSessionData;
import jetbrains.teamcity.test.GitFixture;
import jetbrains.teamcity.test.OsgiRunner;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class RemoteRunTest {
	private final GitSubscriber subscriber = GitSubscriber.getInstance();
	private final NullProgressMonitor monitor = new NullProgressMonitor();
	private GitFixture fx;

	@Before
	public void setUp() throws Exception {
		fx = new GitFixture("remoterun");
	}

	@After
	public void tearDown() throws Exception {
		fx.dispose();
	}

	private QualifiedName key(String name) {
		// The qualifier is "jetbrains.teamcity.core-" followed by the repository's directory path,
		// the form the tests expect prepare to write under.
		return new QualifiedName("jetbrains.teamcity.core-" + fx.git.getRepository().getDirectory(), name);
	}

	/**
	 * The tree starts with only the listed files; prepare may add more.
	 */
	private ITCRemoterunContext prepare(String session, String... paths) throws Exception {
		GitFixture.refresh();
		SyncInfoTree changes = new SyncInfoTree();
		for (String path : paths) {
			changes.add(subscriber.getSyncInfo(fx.project.getFile(path)));
		}
		ITCRemoterunContext context = RemoteRunManager2.load(session);
		subscriber.prepare(context, changes, monitor);
		return context;
	}

	private RevCommit originHead() throws Exception {
		Repository origin = new org.eclipse.jgit.storage.file.FileRepository(fx.origin);
		return new RevWalk(origin).parseCommit(origin.resolve("refs/heads/master"));
	}

	@Test
	public void prepareFillsTheContext() throws Exception {
		ITCRemoterunContext empty = prepare("empty");
		// With no pending commit, prepare records no last commit.
		assertNull(empty.get(key("lastCommit")));

		fx.commit("one", "added.txt", "added\n");
		RevCommit two = fx.commit("two", "base.txt", "changed\n");
		GitFixture.refresh();
		SyncInfoTree changes = new SyncInfoTree();
		changes.add(subscriber.getSyncInfo(fx.project.getFile("base.txt")));
		ITCRemoterunContext context = RemoteRunManager2.load("prepare");
		subscriber.prepare(context, changes, monitor);

		assertEquals(OUTGOING | ADDITION, changes.getSyncInfo(fx.project.getFile("added.txt")).getKind());
		assertEquals(OUTGOING | CHANGE, changes.getSyncInfo(fx.project.getFile("base.txt")).getKind());
		// Only base.txt was passed, yet afterwards added.txt from the other pending commit is
		// there too, so the tree holds 2 entries.
		assertEquals(2, changes.size());
		assertEquals("refs/heads/master", context.get(key("localRef")));
		assertEquals("refs/remotes/origin/master", context.get(key("remoteRef")));
		assertEquals(fx.origin.getAbsolutePath(), context.get(key("targetUri")));
		// lastCommit is the newest pending commit, here two.
		assertEquals(two.name(), context.get(key("lastCommit")));
	}

	@Test
	public void delayedCommitMergesWithOriginAndPushes() throws Exception {
		RevCommit local = fx.commit("local", "base.txt", "changed\n");
		prepare("merge", "base.txt");
		// Origin moves after prepare, and no fetch runs here, so the merge below shows the delayed
		// commit reaching origin's new commit by itself.
		RevCommit elsewhere = fx.pushElsewhere("refs/heads/master", "other.txt", "other\n");
		final List<IStatus> logged = new ArrayList<IStatus>();
		// Captures every status logged while the delayed commit runs; the finally removes it so
		// later tests are not recorded.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			subscriber.doDelayedCommit(new RemoteRunSessionData("merge", "merge"), monitor);
		} finally {
			Platform.removeLogListener(listener);
		}
		RevCommit head = originHead();
		assertEquals(2, head.getParentCount());
		assertEquals(local, head.getParent(0));
		// Origin's new tip is a merge with the local commit as first parent and origin's commit as
		// second.
		assertEquals(elsewhere, head.getParent(1));
		IStatus pushed = logged.get(0).getChildren()[0];
		assertEquals(1, pushed.getChildren().length);
		// The push status is the first child of the first logged status, and it is expected to
		// carry one INFO child.
		assertEquals(IStatus.INFO, pushed.getChildren()[0].getSeverity());
	}

	@Test
	public void conflictingMergePushesNothing() throws Exception {
		// old.txt makes the local commit touch more than the prepared file, while base.txt is
		// changed both here and at origin.
		fx.commit("local", "base.txt", "local\n", "old.txt", "local\n");
		prepare("conflict", "base.txt");
		RevCommit elsewhere = fx.pushElsewhere("refs/heads/master", "base.txt", "elsewhere\n");
		try {
			subscriber.doDelayedCommit(new RemoteRunSessionData("conflict", "conflict"), monitor);
			fail();
		} catch (TeamException e) {
			// The failure status is expected to carry one child, naming the conflicting base.txt.
			assertEquals(1, e.getStatus().getChildren().length);
			assertTrue(e.getStatus().getChildren()[0].getMessage().contains("base.txt"));
		}
		// Origin's master remains the other clone's commit, so nothing was pushed.
		assertEquals(elsewhere, originHead());
	}

	@Test
	public void pushResultsAndUnresolvedLocalRef() throws Exception {
		fx.commit("local", "base.txt", "changed\n");
		// A push that sends a new commit is expected to report INFO, and a second push with
		// nothing new WARNING.
		assertEquals(IStatus.INFO, severityOfPush());
		assertEquals(IStatus.WARNING, severityOfPush());
		fx.pushElsewhere("refs/heads/master", "other.txt", "other\n");
		fx.commit("behind", "base.txt", "behind\n");
		// Origin moved and the local commit does not include it, so the push is rejected and
		// reported as ERROR.
		assertEquals(IStatus.ERROR, severityOfPush());

		fx.pushElsewhere("refs/heads/feature", "feature.txt", "feature\n");
		ITCRemoterunContext context = RemoteRunManager2.load("unresolved");
		// The context names feature refs, but the working repository has no local feature branch,
		// so the commit is expected to return CANCEL.
		context.put(key("localRef"), "refs/heads/feature");
		context.put(key("remoteRef"), "refs/remotes/origin/feature");
		context.put(key("targetUri"), fx.origin.getAbsolutePath());
		assertEquals(IStatus.CANCEL, subscriber.getProvider().commit(context, "comment", monitor).getSeverity());
	}

	private int severityOfPush() throws Exception {
		// Pushes the current branch for real and reads the severity of the first child of the
		// status processResult builds from the first push result.
		return GitTeamProvider.processResult(fx.git.push().call().iterator().next()).getChildren()[0].getSeverity();
	}
}

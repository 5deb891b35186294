/*
 * Checks PartialPushStrategy, which pushes one chosen local commit to origin's master without the
 * commits made after it, plus the GitMerger helpers. A strategy is built from the repository,
 * local ref, tracking ref, origin path and the chosen commit's id. When origin has moved, the new
 * origin tip is expected to be a merge of the chosen commit and origin's commit, and local master
 * then to hold that merge along with the later commits. A conflict between the chosen commit and
 * origin cancels the push and leaves origin as it was.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import jetbrains.teamcity.test.GitFixture;
import jetbrains.teamcity.test.OsgiRunner;
import jetbrains.teamcity.vcs.ITCCommitter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class PartialPushTest {
	private final NullProgressMonitor monitor = new NullProgressMonitor();
	private GitFixture fx;
	private Repository repo;

	@Before
	public void setUp() throws Exception {
		fx = new GitFixture("partial");
		repo = fx.git.getRepository();
	}

	@After
	public void tearDown() throws Exception {
		fx.dispose();
	}

	private PartialPushStrategy strategy(RevCommit chosen) throws Exception {
		return new PartialPushStrategy(repo, "refs/heads/master", "refs/remotes/origin/master", fx.origin.getAbsolutePath(), chosen.name());
	}

	private ObjectId originHead() throws Exception {
		// Opens the bare origin itself, so the result is what really arrived there rather than the
		// fetched tracking ref.
		return new FileRepository(fx.origin).resolve("refs/heads/master");
	}

	private boolean contains(ObjectId tip, RevCommit commit) throws Exception {
		RevWalk walk = new RevWalk(repo);
		// True when commit is reachable from tip, tip itself included.
		return walk.isMergedInto(walk.parseCommit(commit), walk.parseCommit(tip));
	}

	@Test
	public void pushesTheChosenCommitWithoutLaterOnes() throws Exception {
		RevCommit chosen = fx.commit("chosen", "a.txt", "chosen\n");
		RevCommit later = fx.commit("later", "b.txt", "later\n");
		strategy(chosen).push("comment", monitor);
		// Origin has not moved, so its master becomes exactly the chosen commit and the later one
		// stays local.
		assertEquals(chosen, originHead());
		assertFalse(contains(originHead(), later));

		chosen = fx.commit("chosen again", "a.txt", "again\n");
		later = fx.commit("later again", "b.txt", "again\n");
		RevCommit elsewhere = fx.pushElsewhere("refs/heads/master", "other.txt", "other\n");
		// The fetch moves the tracking ref to origin's new commit, which the strategy reads as the
		// remote side.
		fx.git.fetch().call();
		strategy(chosen).push("comment", monitor);
		RevCommit tip = new RevWalk(repo).parseCommit(originHead());
		// Parent order: the chosen commit first, then origin's commit.
		assertArrayEquals(new ObjectId[] { chosen, elsewhere }, tip.getParents());
		assertFalse(contains(tip, later));
		ObjectId master = repo.resolve("refs/heads/master");
		// Local master is expected to contain both the pushed merge and the unpushed later commit.
		assertTrue(contains(master, tip) && contains(master, later));
	}

	@Test
	public void conflictCancelsThePush() throws Exception {
		RevCommit elsewhere = fx.pushElsewhere("refs/heads/master", "base.txt", "elsewhere\n");
		fx.git.fetch().call();
		// Origin and the chosen commit both change base.txt, which makes a conflict.
		RevCommit chosen = fx.commit("chosen", "base.txt", "chosen\n");
		try {
			strategy(chosen).push("comment", monitor);
			fail();
		} catch (ITCCommitter.ValidationException e) {
			assertEquals(IStatus.CANCEL, e.getStatus().getSeverity());
			// The message is expected to name the conflicting file by its absolute path in the
			// working tree.
			assertTrue(e.getStatus().getMessage(), e.getStatus().getMessage().contains(new File(fx.work, "base.txt").getPath()));
		}
		assertEquals(elsewhere, originHead());
	}

	@Test
	public void laterCommitsDoNotCancelThePush() throws Exception {
		fx.commit("lines", "lines.txt", "1\n2\n3\n4\n5\n");
		fx.push();
		RevCommit chosen = fx.commit("chosen", "a.txt", "chosen\n");
		fx.commit("later", "lines.txt", "one\n2\n3\n4\n5\n");
		RevCommit elsewhere = fx.pushElsewhere("refs/heads/master", "lines.txt", "1\n2\n3\n4\nfive\n");
		fx.git.fetch().call();
		strategy(chosen).push("comment", monitor);
		assertArrayEquals(new ObjectId[] { chosen, elsewhere }, new RevWalk(repo).parseCommit(originHead()).getParents());
	}

	@Test
	public void commonParentAndUnrelatedHistory() throws Exception {
		RevWalk walk = new RevWalk(repo);
		RevCommit base = walk.parseCommit(repo.resolve("HEAD"));
		RevCommit one = walk.parseCommit(fx.commit("one", "base.txt", "one\n"));
		RevCommit two = walk.parseCommit(fx.commit("two", "base.txt", "two\n"));
		assertEquals(one, GitMerger.findCommonParent(walk, two, one));
		// When one commit is an ancestor of the other, the ancestor is returned whatever the
		// argument order.
		assertEquals(one, GitMerger.findCommonParent(walk, one, two));

		fx.git.checkout().setName("side").setCreateBranch(true).setStartPoint(one).call();
		RevCommit side = walk.parseCommit(fx.commit("side", "side.txt", "side\n"));
		// For branches that diverged at one, the fork point one is returned.
		assertEquals(one, GitMerger.findCommonParent(walk, two, side));

		// A commit without parents but with base's tree has no history shared with two.
		CommitBuilder orphan = new CommitBuilder();
		orphan.setTreeId(base.getTree());
		orphan.setAuthor(new PersonIdent("orphan", "orphan@localhost"));
		orphan.setCommitter(orphan.getAuthor());
		ObjectInserter inserter = repo.newObjectInserter();
		ObjectId unrelated = inserter.insert(orphan);
		// The flush writes the inserted object so the merger can read it.
		inserter.flush();
		// Unrelated histories are expected to yield null rather than a conflict.
		assertNull(GitMerger.getMergeConflict(repo, two, unrelated, monitor));
	}
}

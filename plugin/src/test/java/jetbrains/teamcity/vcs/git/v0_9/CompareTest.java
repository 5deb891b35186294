/*
 * Checks what the Git subscriber reports as the remote side of workspace files while commits are
 * still unpushed. Each test builds a new fixture: origin holds base.txt, old.txt and same.txt from
 * one pushed commit. The test then commits locally, runs the subscriber refresh and queries sync
 * info or URIs for project files. Every query depends on that refresh having run.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import jetbrains.teamcity.core.remote.ITCResourceContentProvider;
import jetbrains.teamcity.test.GitFixture;
import jetbrains.teamcity.test.OsgiRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class CompareTest {
	private final GitSubscriber subscriber = GitSubscriber.getInstance();
	private final NullProgressMonitor monitor = new NullProgressMonitor();
	private GitFixture fx;

	@Before
	public void setUp() throws Exception {
		fx = new GitFixture("compare");
	}

	@After
	public void tearDown() throws Exception {
		fx.dispose();
	}

	/**
	 * The try-with-resources closes the stream even if reading fails; the bytes are decoded with
	 * the platform default charset.
	 */
	private static String read(InputStream in) throws Exception {
		try (in) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * Goes from the project file to its sync info, then to the remote variant and its storage, so
	 * a refresh must have run first.
	 */
	private String remote(String path) throws Exception {
		IFile file = fx.project.getFile(path);
		return read(subscriber.getSyncInfo(file).getRemote().getStorage(monitor).getContents());
	}

	@Test
	public void remoteContentIsTheFileAtTheRemoteRef() throws Exception {
		fx.commit("one", "base.txt", "changed\n", "added.txt", "added\n");
		GitFixture.refresh();
		// base.txt is expected at its pushed content, while added.txt, which origin lacks, is
		// expected at what the commit wrote.
		assertEquals("base\n", remote("base.txt"));
		assertEquals("added\n", remote("added.txt"));
	}

	@Test
	public void contentAtThePendingCommit() throws Exception {
		fx.commit("one", "base.txt", "one\n");
		// Two pending commits touch base.txt; the provider is expected to serve the latest one,
		// not commit one and not the file on disk.
		RevCommit two = fx.commit("two", "base.txt", "tw\u00f6\n");
		IFile file = fx.project.getFile("base.txt");
		// The local edit differs from both commits, so the assertions show the content comes from
		// the commit and not from the working file.
		file.setContents(new ByteArrayInputStream("local\n".getBytes()), true, false, null);
		GitFixture.refresh();
		ITCResourceContentProvider content = (ITCResourceContentProvider) subscriber.getSyncInfo(file)
				.getAdapter(ITCResourceContentProvider.class);
		assertEquals("tw\u00f6\n", read(content.getContent()));
		// The length counts bytes: t, w, two bytes for the UTF-8 ö that Files.writeString wrote,
		// and the newline give 5.
		assertEquals(5, content.length());
		assertEquals(file.getLocation().toFile().getAbsolutePath() + ":" + two.name(), content.getContentId());
	}

	@Test
	public void resourceUriNamesTheRemoteCommitAndThePath() throws Exception {
		fx.commit("one", "dir/file.txt", "file\n");
		GitFixture.refresh();
		String origin = fx.git.getRepository().resolve("refs/remotes/origin/master").name();
		// The URI is the scheme, the remote commit id, two bars and the project-relative path,
		// both for a changed file in a subdirectory and for an unchanged file.
		assertEquals("jetbrains.git://" + origin + "||dir/file.txt", subscriber.getResourceURI(fx.project.getFile("dir/file.txt"), monitor));
		assertEquals("jetbrains.git://" + origin + "||same.txt", subscriber.getResourceURI(fx.project.getFile("same.txt"), monitor));
	}
}

/*
 * Runs under an OSGi-aware runner and checks that the Git remote-run provider reports itself
 * available, and that starting the plug-in registers a Git change-set manager whose subscriber is
 * the shared GitSubscriber instance.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.test.OsgiRunner;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class StartTest {

	@Test
	public void availableWithTheEGitBundlesVersion() {
		assertTrue(GitRemoterunProvider.isAvailable());
	}

	@Test
	public void startJoinsTheGitChangeSetManager() {
		GitChangeSetManager git = null;
		for (ActiveChangeSetManager manager : Activator.getDefault().getProvider().getChangeSetManager().managers()) {
			// Keeps the last GitChangeSetManager found; with none, git stays null and the
			// assertion below throws NullPointerException.
			git = manager instanceof GitChangeSetManager ? (GitChangeSetManager) manager : git;
		}
		assertSame(GitSubscriber.getInstance(), git.getSubscriber());
	}
}

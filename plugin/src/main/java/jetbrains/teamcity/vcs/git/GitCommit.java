package jetbrains.teamcity.vcs.git;

import java.util.Date;
import java.util.HashMap;

import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * A change set of one commit that is not pushed yet: its files and the sync kind of each.
 */
public class GitCommit extends ActiveChangeSet implements IAdaptable {
	private final RevCommit myCommit;
	private final RefSpec myRefSpec;
	private final HashMap<IPath, Integer> myKinds = new HashMap<IPath, Integer>();

	public GitCommit(ActiveChangeSetManager manager, RevCommit commit, RefSpec spec) {
		super(manager, commit.getShortMessage());
		setComment(commit.getFullMessage());
		myCommit = commit;
		myRefSpec = spec;
	}

	public String id() {
		return myCommit.name();
	}

	public RevCommit getCommit() {
		return myCommit;
	}

	public RefSpec getRefSpec() {
		return myRefSpec;
	}

	public Date getDate() {
		return new Date(myCommit.getCommitTime() * 1000L);
	}

	/**
	 * Adds the diffs, each of the given SyncInfo kind.
	 */
	public void add(int kind, IDiff[] diffs) {
		for (IDiff diff : diffs) {
			myKinds.put(diff.getPath(), kind);
		}
		add(diffs);
	}

	/**
	 * @return the SyncInfo kind of the path in this commit, 0 for a path it does not hold
	 */
	public int getKind(IPath path) {
		Integer kind = myKinds.get(path);
		return kind == null ? 0 : kind;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return ResourceMapping.class == adapter ? adapter.cast(new GitCommitResourceMapping(this)) : null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GitCommit && id().equals(((GitCommit) obj).id());
	}

	@Override
	public int hashCode() {
		return id().hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s %s", id(), getTitle()); //$NON-NLS-1$
	}
}

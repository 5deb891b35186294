package jetbrains.teamcity.vcs.git;

import java.util.Collection;

import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.OrTreeFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * JGit's Or filter refuses fewer than two filters: one filter stands alone.
 */
public class TreeFilterUtil {
	public static TreeFilter createAndFilter(TreeFilter[] filters) {
		return AndTreeFilter.create(filters);
	}

	public static TreeFilter createOrFilter(Collection<TreeFilter> filters) {
		return filters.size() == 1 ? filters.iterator().next() : OrTreeFilter.create(filters);
	}
}

/*
 * Lets a pending commit stand for its resources wherever Eclipse works with resource mappings. The
 * projects and traversals are read from the commit's current resources at each call.
 */
package jetbrains.teamcity.vcs.git;

import java.util.LinkedHashSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ModelProvider;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The resources of a pending commit.
 */
public class GitCommitResourceMapping extends ResourceMapping {
	private final GitCommit myCommit;

	public GitCommitResourceMapping(GitCommit commit) {
		myCommit = commit;
	}

	@Override
	public Object getModelObject() {
		return myCommit;
	}

	@Override
	public String getModelProviderId() {
		return ModelProvider.RESOURCE_MODEL_PROVIDER_ID;
	}

	@Override
	public IProject[] getProjects() {
		// A LinkedHashSet lists each project once, in the order its first resource appears.
		LinkedHashSet<IProject> out = new LinkedHashSet<IProject>();
		for (IResource resource : myCommit.getResources()) {
			out.add(resource.getProject());
		}
		return out.toArray(new IProject[out.size()]);
	}

	@Override
	public ResourceTraversal[] getTraversals(ResourceMappingContext context, IProgressMonitor monitor) {
		// DEPTH_ZERO covers exactly the listed resources and not their children, so a folder in
		// the commit does not pull in its contents.
		return new ResourceTraversal[] { new ResourceTraversal(myCommit.getResources(), IResource.DEPTH_ZERO, IResource.NONE) };
	}
}

/*
 * Relays workspace changes to registered listeners as project open and close events. The single
 * instance registers itself with the workspace on the first getInstance call, for post-change
 * events only. Each event is scanned once, and each listener then gets at most one call per
 * non-empty batch, with opened projects before closed ones.
 */
package jetbrains.teamcity.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Tells its listeners when workspace projects open or close.
 */
public class ProjectStateDispatcher implements IResourceChangeListener {

	public interface IProjectStateChangedListener {
		void projectOpened(IProject... projects);

		void projectClosed(IProject... projects);
	}

	private static ProjectStateDispatcher ourInstance;

	/**
	 * A copy-on-write list lets a listener add or remove listeners while an event is being
	 * dispatched, and the running loop keeps iterating over the old list.
	 */
	private final List<IProjectStateChangedListener> myListeners = new CopyOnWriteArrayList<IProjectStateChangedListener>();

	public static synchronized ProjectStateDispatcher getInstance() {
		if (ourInstance == null) {
			ourInstance = new ProjectStateDispatcher();
			ResourcesPlugin.getWorkspace().addResourceChangeListener(ourInstance, IResourceChangeEvent.POST_CHANGE);
		}
		return ourInstance;
	}

	public void addListener(IProjectStateChangedListener listener) {
		myListeners.add(listener);
	}

	public void removeListener(IProjectStateChangedListener listener) {
		myListeners.remove(listener);
	}

	public void resourceChanged(IResourceChangeEvent event) {
		ArrayList<IProject> opened = new ArrayList<IProject>();
		ArrayList<IProject> closed = new ArrayList<IProject>();
		// Only the direct children of the root delta are scanned. The OPEN flag is set when a
		// project's open state flipped, and isOpen then tells which way it went.
		for (IResourceDelta delta : event.getDelta().getAffectedChildren(IResourceDelta.CHANGED)) {
			if (delta.getResource().getType() == IResource.PROJECT && (delta.getFlags() & IResourceDelta.OPEN) != 0) {
				IProject project = (IProject) delta.getResource();
				(project.isOpen() ? opened : closed).add(project);
			}
		}
		for (IProjectStateChangedListener listener : myListeners) {
			if (!opened.isEmpty()) {
				listener.projectOpened(opened.toArray(new IProject[opened.size()]));
			}
			if (!closed.isEmpty()) {
				listener.projectClosed(closed.toArray(new IProject[closed.size()]));
			}
		}
	}
}

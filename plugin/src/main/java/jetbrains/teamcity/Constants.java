/*
 * Shared constants: a progress monitor that reports nowhere and the keys of project persistent
 * properties, each key qualified by the plug-in id.
 */
package jetbrains.teamcity;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;

public interface Constants {
	IProgressMonitor NULL_PROGRESS_MONITOR = new NullProgressMonitor();

	/**
	 * Project persistent properties that a project's settings page sets.
	 */
	interface ProjectProps {
		/**
		 * Using the plug-in id as qualifier keeps these keys apart from same-named properties of
		 * other plug-ins.
		 */
		QualifiedName GIT_ENABLE_PROJECT_PROPS = new QualifiedName(Activator.PLUGIN_ID, "git.enable.project.props"); //$NON-NLS-1$
		QualifiedName GIT_ENABLE_REFS_SETTINGS = new QualifiedName(Activator.PLUGIN_ID, "git.enable.refs.settings"); //$NON-NLS-1$
		QualifiedName GIT_LOCAL_REF_KEY = new QualifiedName(Activator.PLUGIN_ID, "git.localref"); //$NON-NLS-1$
		QualifiedName GIT_REMOTE_REF_KEY = new QualifiedName(Activator.PLUGIN_ID, "git.remoteref"); //$NON-NLS-1$
	}
}

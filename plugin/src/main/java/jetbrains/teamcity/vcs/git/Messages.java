/*
 * Loads the Git support's message strings from the messages properties bundle into its static
 * fields. Each field is filled from the key of the same name, so renaming a field requires
 * renaming its key too. The patterns are filled in with String.format.
 */
package jetbrains.teamcity.vcs.git;

import org.eclipse.osgi.util.NLS;

/**
 * The messages of the Git support; the patterns are String.format patterns.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "jetbrains.teamcity.vcs.git.messages"; //$NON-NLS-1$

	public static String CompletePushStrategy_chink_conflicting_error_message;
	public static String CompletePushStrategy_conflict_in_error_message;
	public static String CompletePushStrategy_conflicting_chunk_error_message;
	public static String CompletePushStrategy_could_not_merge_pattern;
	public static String CompletePushStrategy_merge_failed_error_message;
	public static String GitSubscriber_branch_switching_job_title;
	public static String GitSubscriber_delayed_commit_multistatus_title;
	public static String GitSubscriber_diff_editor_remote_content_id;
	public static String GitSubscriber_initialization_failed_error_message;
	public static String GitTeamProvider_no_commits_at_all_error_message;
	public static String GitTeamProvider_push_information_message_pattern;
	public static String GitTeamProvider_push_multistatus_header;
	public static String GitTeamProvider_push_ok_message_pattern;
	public static String PartialPushStrategy_additional_merge_commit_pattern;

	static {
		// Runs once, when the class initializes, before any field is read.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}

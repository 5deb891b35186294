package jetbrains.teamcity.vcs.git;

/**
 * The refs between which the workspace's Git projects have their pending commits.
 */
public interface IGitWorkspace {
}

// Stand-in for the installation agent's API, written from this plug-in's calls alone.
package com.ibm.cic.agent.core.api;

/**
 * What the host hands a post-session step: the session's profile and its jobs.
 */
public interface IPostSessionContext {

	IAgentJob[] getJobs();

	IProfile getProfile();
}

// Stand-in for the Bitbucket API type com.atlassian.bitbucket.auth.HttpAuthenticationContext: only the members the plugin calls.
package com.atlassian.bitbucket.auth;

public interface HttpAuthenticationContext {
}

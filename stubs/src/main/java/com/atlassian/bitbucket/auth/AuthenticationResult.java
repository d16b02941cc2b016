// Stand-in for the Bitbucket API type com.atlassian.bitbucket.auth.AuthenticationResult: only the members the plugin calls.
package com.atlassian.bitbucket.auth;

public class AuthenticationResult {
}

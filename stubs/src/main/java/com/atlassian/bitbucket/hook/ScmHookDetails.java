// Stand-in for the Bitbucket API type com.atlassian.bitbucket.hook.ScmHookDetails: only the members the plugin calls.
package com.atlassian.bitbucket.hook;

import java.io.PrintWriter;

public interface ScmHookDetails {
    PrintWriter out();
}

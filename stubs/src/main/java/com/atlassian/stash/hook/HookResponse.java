// Stand-in for the Stash API type com.atlassian.stash.hook.HookResponse: only the members the plugin calls.
package com.atlassian.stash.hook;

import java.io.PrintWriter;

public interface HookResponse {
    PrintWriter out();
}

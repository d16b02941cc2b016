// Stand-in for the SAL API type com.atlassian.sal.api.lifecycle.LifecycleAware: only the members the plugin calls.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}

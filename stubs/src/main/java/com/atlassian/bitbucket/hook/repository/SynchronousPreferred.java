// Stand-in for the Bitbucket API type com.atlassian.bitbucket.hook.repository.SynchronousPreferred: only the members the plugin calls.
package com.atlassian.bitbucket.hook.repository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SynchronousPreferred {
    boolean asyncSupported();
}

// Stand-in for the xwork API type com.atlassian.xwork.PermittedMethods: only the members the plugin calls.
package com.atlassian.xwork;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermittedMethods {
    HttpMethod[] value();
}

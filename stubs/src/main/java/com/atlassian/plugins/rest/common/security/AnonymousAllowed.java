// Stand-in for the REST module API annotation com.atlassian.plugins.rest.common.security.AnonymousAllowed: only the members the plugin uses.
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AnonymousAllowed {
}

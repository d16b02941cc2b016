// Stand-in for the Velocity HTML-safe annotation com.atlassian.velocity.htmlsafe.HtmlSafe: only the members the plugin uses.
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HtmlSafe {
}

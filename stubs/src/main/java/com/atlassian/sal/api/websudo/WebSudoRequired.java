// Stand-in for the SAL API annotation com.atlassian.sal.api.websudo.WebSudoRequired: only the members the plugin uses.
package com.atlassian.sal.api.websudo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface WebSudoRequired {
}

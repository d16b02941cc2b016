// Stand-in for the Spring scanner annotation com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport: only the members the plugin uses.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ComponentImport {
}

// Stand-in for the web resource API type com.atlassian.webresource.api.assembler.WebResourceAssembler: only the members the plugin calls.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {
    RequiredResources resources();
}

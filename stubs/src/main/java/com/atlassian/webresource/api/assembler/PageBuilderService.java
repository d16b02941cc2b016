// Stand-in for the web resource API type com.atlassian.webresource.api.assembler.PageBuilderService: only the members the plugin calls.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {
    WebResourceAssembler assembler();
}

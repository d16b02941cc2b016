// Stand-in for the web resource API type com.atlassian.webresource.api.assembler.RequiredResources: only the members the plugin calls.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources {
    void requireContext(String context);
}

// Stand-in for the SAL API type com.atlassian.sal.api.transaction.TransactionTemplate: only the members the plugin calls.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}

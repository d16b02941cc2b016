// Stand-in for the SAL API type com.atlassian.sal.api.transaction.TransactionCallback: only the members the plugin calls.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}

// Stand-in host: SAL's TransactionTemplate; the callback runs in one Active Objects transaction.
package host.sal;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import host.ao.HostActiveObjects;

public class HostTransactionTemplate implements TransactionTemplate {
    private final HostActiveObjects activeObjects;

    public HostTransactionTemplate(HostActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return activeObjects.inTransaction(action::doInTransaction);
    }
}

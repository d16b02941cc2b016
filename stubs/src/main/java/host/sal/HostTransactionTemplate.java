// Stand-in host: SAL's TransactionTemplate; the database commits each statement, so the callback
// simply runs.
package host.sal;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class HostTransactionTemplate implements TransactionTemplate {
    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}

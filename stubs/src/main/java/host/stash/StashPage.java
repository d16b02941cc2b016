// Stand-in Stash: one page of a list, as a page request asks for it.
package host.stash;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

import java.util.List;
import java.util.stream.Collectors;

final class StashPage {
    private StashPage() {
    }

    static <T> Page<T> of(List<T> all, PageRequest request) {
        List<T> values = all.stream().skip(request.getStart()).limit(request.getLimit()).collect(Collectors.toList());
        return () -> values;
    }
}

// Stand-in Bamboo: the Gravatar service (com.atlassian.bamboo.user.gravatar.GravatarService); a
// Gravatar image URL made from the e-mail address's MD5 hash.
package host.bamboo;

import com.atlassian.bamboo.user.gravatar.GravatarService;
import org.apache.commons.codec.digest.DigestUtils;

import java.util.Locale;

public class GravatarServiceImpl implements GravatarService {
    @Override
    public String getGravatarUrl(String email, int size) {
        return "https://www.gravatar.com/avatar/" + DigestUtils.md5Hex(email.trim().toLowerCase(Locale.ROOT)) + "?s=" + size;
    }
}

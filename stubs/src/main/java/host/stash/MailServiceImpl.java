// Stand-in Stash: the mail service; the host's mail writes each submitted message under <home>/mail/,
// sent from the host data's mailFrom (a host without it has no mail server and refuses the message).
package host.stash;

import com.atlassian.stash.mail.MailMessage;
import com.atlassian.stash.mail.MailService;
import host.HostData;
import host.mail.HostMail;

public class MailServiceImpl implements MailService {
    private final HostData data;
    private final HostMail mail;

    public MailServiceImpl(HostData data, HostMail mail) {
        this.data = data;
        this.mail = mail;
    }

    @Override
    public void submit(MailMessage message) {
        if (data.mailFrom == null) {
            throw new IllegalStateException("No mail server is configured");
        }
        mail.write(data.mailFrom, data.mailFrom, message.getTo(), message.getSubject(), message.getText());
    }
}

// Stand-in host: the mail server settings, mail queue and task queues. The outgoing server is the
// host data's mailFrom (none when it is not set); each queued message is written as a file under
// <home>/mail/. A task added to a task queue (Confluence's mail queue) runs at once.
package host.mail;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.MailServerManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import host.Host;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class HostMail implements MailServerManager, MailQueue, MultiQueueTaskManager {
    private static final Logger log = LoggerFactory.getLogger(HostMail.class);
    private final Host host;
    private final AtomicInteger sent = new AtomicInteger();

    public HostMail(Host host) {
        this.host = host;
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        String from = host.data.mailFrom;
        return from == null ? null : () -> from;
    }

    @Override
    public void addItem(MailQueueItem item) {
        SingleMailQueueItem mail = (SingleMailQueueItem) item;
        // Any item other than a SingleMailQueueItem fails the cast, and the message is written out
        // at once, while Atlassian's mail queue accepts any item and holds it until the queue is
        // sent.
        write(mail.getEmail().getFromName(), mail.getEmail().getFrom(), mail.getEmail().getTo(), mail.getEmail().getSubject(), mail.getBody());
    }

    @Override
    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            log.error("Task of the queue {} failed", queueName, e);
        }
    }

    /** Writes the message into the mail folder; with no sender, the outgoing server's, and none without a server. */
    public void write(String fromName, String from, String to, String subject, String body) {
        String sender = from == null ? host.data.mailFrom : from;
        if (sender == null) {
            throw new IllegalStateException("No outgoing mail server");
        }
        try {
            Path folder = Files.createDirectories(host.home.resolve("mail"));
            String message = "From: " + (fromName == null ? "" : fromName + " ") + "<" + sender + ">\n"
                    + "To: " + to + "\nSubject: " + subject + "\nDate: " + new Date()
                    + "\nContent-Type: text/html; charset=UTF-8\n\n" + body;
            Files.write(folder.resolve(System.currentTimeMillis() + "-" + sent.incrementAndGet() + ".eml"), message.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

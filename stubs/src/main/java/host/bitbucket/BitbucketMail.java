// Stand-in Bitbucket: the mail service and the soy mail builder. A message is built for each
// recipient from a soy template of one of the plugin's web resources (rendered with Google's soy
// templates) and an i18n subject; the host's mail writes each submitted message under <home>/mail/.
package host.bitbucket;

import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.bitbucket.mail.SoyMailBuilder;
import com.atlassian.bitbucket.mail.SoyMailMessageRequest;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;
import host.Host;
import host.PluginDescriptor;
import host.mail.HostMail;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BitbucketMail implements MailService, SoyMailBuilder {
    private final Host host;
    private final HostMail mail;
    private final I18nResolver i18n;
    /** The compiled soy templates of each web resource, by its complete module key. */
    private final Map<String, SoyTofu> templates = new ConcurrentHashMap<>();

    public BitbucketMail(Host host, HostMail mail, I18nResolver i18n) {
        this.host = host;
        this.mail = mail;
        this.i18n = i18n;
    }

    @Override
    public Iterable<MailMessage> build(SoyMailMessageRequest request) {
        String body = templates.computeIfAbsent(request.getSoyTemplateModuleKey(), this::compile)
                .newRenderer(request.getSoyTemplateName()).setData(request.getContext()).render();
        String subject = i18n.getText(request.getSubjectKey().getKey(), request.getSubjectKey().getArguments());
        List<MailMessage> messages = new ArrayList<>();
        for (ApplicationUser recipient : request.getRecipients()) {
            // Each recipient must be one of this host's BitbucketUser objects or the cast fails,
            // while Bitbucket takes any ApplicationUser.
            MailMessage message = new Message(((BitbucketUser) recipient).user.email, subject, body);
            messages.add(request.getMessageEffector() == null ? message : request.getMessageEffector().apply(message));
        }
        return messages;
    }

    @Override
    public void submit(MailMessage message) {
        Message sent = (Message) message;
        mail.write(host.data.mailFrom, host.data.mailFrom, sent.to, sent.subject, sent.text);
    }

    @SuppressWarnings("deprecation")
    private SoyTofu compile(String moduleKey) {
        String key = moduleKey.substring(moduleKey.indexOf(':') + 1);
        SoyFileSet.Builder files = SoyFileSet.builder();
        for (Element module : host.modules("web-resource")) {
            if (module.getAttribute("key").equals(key)) {
                for (Element resource : PluginDescriptor.children(module, "resource")) {
                    if ("soy".equals(resource.getAttribute("type"))) {
                        files.add(BitbucketMail.class.getResource("/" + resource.getAttribute("location")));
                    }
                }
            }
        }
        return files.build().compileToTofu();
    }

    private static final class Message implements MailMessage {
        final String to;
        final String subject;
        final String text;

        Message(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }
    }
}

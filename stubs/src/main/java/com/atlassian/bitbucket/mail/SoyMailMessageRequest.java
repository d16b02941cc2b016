// Stand-in for the Bitbucket API type com.atlassian.bitbucket.mail.SoyMailMessageRequest: only the members the plugin calls.
package com.atlassian.bitbucket.mail;

import com.atlassian.bitbucket.i18n.I18nKey;
import com.atlassian.bitbucket.user.ApplicationUser;
import java.util.Map;
import java.util.function.Function;

public class SoyMailMessageRequest {
    private final Map<String, Object> context;
    private final String cssModuleKey;
    private final Function<MailMessage, MailMessage> messageEffector;
    private final Iterable<ApplicationUser> recipients;
    private final String soyTemplateModuleKey;
    private final String soyTemplateName;
    private final I18nKey subjectKey;

    private SoyMailMessageRequest(Builder builder) {
        this.context = builder.context;
        this.cssModuleKey = builder.cssModuleKey;
        this.messageEffector = builder.messageEffector;
        this.recipients = builder.recipients;
        this.soyTemplateModuleKey = builder.soyTemplateModuleKey;
        this.soyTemplateName = builder.soyTemplateName;
        this.subjectKey = builder.subjectKey;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public String getCssModuleKey() {
        return cssModuleKey;
    }

    public Function<MailMessage, MailMessage> getMessageEffector() {
        return messageEffector;
    }

    public Iterable<ApplicationUser> getRecipients() {
        return recipients;
    }

    public String getSoyTemplateModuleKey() {
        return soyTemplateModuleKey;
    }

    public String getSoyTemplateName() {
        return soyTemplateName;
    }

    public I18nKey getSubjectKey() {
        return subjectKey;
    }

    public static class Builder {
        private Map<String, Object> context;
        private String cssModuleKey;
        private Function<MailMessage, MailMessage> messageEffector;
        private Iterable<ApplicationUser> recipients;
        private String soyTemplateModuleKey;
        private String soyTemplateName;
        private I18nKey subjectKey;

        public Builder context(Map<String, Object> value) {
            this.context = value;
            return this;
        }

        public Builder cssModuleKey(String value) {
            this.cssModuleKey = value;
            return this;
        }

        public Builder messageEffector(Function<MailMessage, MailMessage> value) {
            this.messageEffector = value;
            return this;
        }

        public Builder recipients(Iterable<ApplicationUser> value) {
            this.recipients = value;
            return this;
        }

        public Builder soyTemplateModuleKey(String value) {
            this.soyTemplateModuleKey = value;
            return this;
        }

        public Builder soyTemplateName(String value) {
            this.soyTemplateName = value;
            return this;
        }

        public Builder subjectKey(I18nKey value) {
            this.subjectKey = value;
            return this;
        }

        public SoyMailMessageRequest build() {
            return new SoyMailMessageRequest(this);
        }
    }
}

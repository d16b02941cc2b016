// Stand-in for the security API type com.atlassian.security.random.DefaultSecureTokenGenerator: only the members the plugin calls.
package com.atlassian.security.random;

import java.security.SecureRandom;
import java.util.Base64;

public final class DefaultSecureTokenGenerator {
    private static final DefaultSecureTokenGenerator INSTANCE = new DefaultSecureTokenGenerator();

    private final SecureRandom random = new SecureRandom();

    private DefaultSecureTokenGenerator() {
    }

    public static DefaultSecureTokenGenerator getInstance() {
        return INSTANCE;
    }

    public String generateToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}

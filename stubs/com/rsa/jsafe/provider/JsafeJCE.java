// Stand-in for the JsafeJCE crypto provider (not available from a registry): an empty provider
// under that name. It registers no algorithms, so every cipher comes from the JVM's default providers.
package com.rsa.jsafe.provider;

import java.security.Provider;

public final class JsafeJCE extends Provider {

    public JsafeJCE() {
        super("JsafeJCE", "1.0", "Placeholder provider; the JVM's default providers supply the algorithms");
    }
}

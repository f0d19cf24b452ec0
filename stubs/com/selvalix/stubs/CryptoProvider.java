/*
 * Stand-in for the "Crypto" security provider that old Android platforms had and the JVM under
 * Robolectric lacks (AesCipher asks for SecureRandom SHA1PRNG from it). It serves the JDK's own
 * SHA1PRNG under that name. crypto-provider.security registers it through surefire's argLine.
 */
package com.selvalix.stubs;

import java.security.Provider;

public final class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", "1.0", "SHA1PRNG of the JDK under the old Android provider name");
        put("SecureRandom.SHA1PRNG", "sun.security.provider.SecureRandom");
    }
}

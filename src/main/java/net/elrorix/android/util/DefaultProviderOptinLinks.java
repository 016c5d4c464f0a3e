/*
 * Maps provider keys such as "FOX" to a display name and a link path, filled once by the static
 * block. Both lookups return null for a key that is not in the map instead of throwing.
 */
package net.elrorix.android.util;

import java.util.HashMap;

import net.elrorix.android.model.flixmodel.ElrorixConfig;

public class DefaultProviderOptinLinks {

    /**
     * Public and mutable, so other code can add or replace entries. Keys are case-sensitive: "fox"
     * finds nothing.
     */
    public static final HashMap<String, ElrorixConfig.ProviderOptins> providerOptinLinks = new HashMap<>();

    static {
        // Link paths may be null for certain providers
        providerOptinLinks.put("BBCW", new ElrorixConfig.ProviderOptins("BBC Worldwide", "/legal/studio/bbcw"));
        providerOptinLinks.put("FOX", new ElrorixConfig.ProviderOptins("Twentieth Century Fox", "/legal/studio/fox"));
        providerOptinLinks.put("SONY", new ElrorixConfig.ProviderOptins("Sony Pictures", "/legal/studio/sony"));
        providerOptinLinks.put("NBCU", new ElrorixConfig.ProviderOptins("Universal Studios", "/legal/studio/nbcu"));
        providerOptinLinks.put("WB", new ElrorixConfig.ProviderOptins("Warner Bros.", null));
    }

    public static String getPrivacyPolicyURL(String providerName, String localeName) {
        ElrorixConfig.ProviderOptins providerOptins = providerOptinLinks.get(providerName);
        // The privacy URL itself comes from ProviderOptins.getPrivacyPolicyURL with the given
        // locale.
        return providerOptins != null ? providerOptins.getPrivacyPolicyURL(localeName) : null;
    }

    public static String getProviderName(String providerName) {
        ElrorixConfig.ProviderOptins providerOptins = providerOptinLinks.get(providerName);
        // For example, "SONY" gives "Sony Pictures".
        return providerOptins != null ? providerOptins.name : null;
    }
}

/*
 * Presents a list of X509KeyManager objects to the SSL engine as one. The choose methods and the
 * chain and key lookups ask each manager in list order and take the first usable answer, while the
 * alias listings merge every manager's answer. Because chain and key are looked up by alias alone,
 * an alias present in two stores resolves to the earlier store's chain and key, whichever manager
 * chose it.
 */
package com.lanritec.belvarex.integration.engine.internal.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509KeyManager;

/**
 * The key managers of several key stores (a connector's own, the JRE's) as one, for the SSL
 * contexts that SSLUtils builds: an alias is chosen by the first manager, in the order given, that
 * has one, and its chain and key come from the first manager that knows the alias.
 */
public class CompositeX509KeyManager implements X509KeyManager
{
    private final List<X509KeyManager> mManagers;

    public CompositeX509KeyManager(Collection<X509KeyManager> aManagers)
    {
        // The collection is copied, so later changes to it do not affect the members used here;
        // its iteration order becomes the lookup order.
        mManagers = new ArrayList<X509KeyManager>(aManagers);
    }

    public String chooseClientAlias(String[] aKeyType, Principal[] aIssuers, Socket aSocket)
    {
        for (X509KeyManager manager : mManagers) {
            String alias = manager.chooseClientAlias(aKeyType, aIssuers, aSocket);
            if (alias != null)
                return alias;
        }
        return null;
    }

    public String chooseServerAlias(String aKeyType, Principal[] aIssuers, Socket aSocket)
    {
        for (X509KeyManager manager : mManagers) {
            String alias = manager.chooseServerAlias(aKeyType, aIssuers, aSocket);
            if (alias != null)
                return alias;
        }
        return null;
    }

    public X509Certificate[] getCertificateChain(String aAlias)
    {
        for (X509KeyManager manager : mManagers) {
            X509Certificate[] chain = manager.getCertificateChain(aAlias);
            // A manager returning an empty chain is passed over like one returning null. Null
            // comes back when no manager has a chain for the alias.
            if (chain != null && chain.length > 0)
                return chain;
        }
        return null;
    }

    public PrivateKey getPrivateKey(String aAlias)
    {
        for (X509KeyManager manager : mManagers) {
            PrivateKey key = manager.getPrivateKey(aAlias);
            if (key != null)
                return key;
        }
        return null;
    }

    public String[] getClientAliases(String aKeyType, Principal[] aIssuers)
    {
        // A LinkedHashSet drops repeated names and keeps first-seen order, so [a, b] and [b, c]
        // give [a, b, c]. When nothing is found, null is returned rather than an empty array.
        Set<String> aliases = new LinkedHashSet<String>();
        for (X509KeyManager manager : mManagers) {
            String[] found = manager.getClientAliases(aKeyType, aIssuers);
            if (found != null)
                for (String alias : found)
                    aliases.add(alias);
        }
        return aliases.isEmpty() ? null : aliases.toArray(new String[aliases.size()]);
    }

    public String[] getServerAliases(String aKeyType, Principal[] aIssuers)
    {
        Set<String> aliases = new LinkedHashSet<String>();
        for (X509KeyManager manager : mManagers) {
            String[] found = manager.getServerAliases(aKeyType, aIssuers);
            if (found != null)
                for (String alias : found)
                    aliases.add(alias);
        }
        return aliases.isEmpty() ? null : aliases.toArray(new String[aliases.size()]);
    }
}

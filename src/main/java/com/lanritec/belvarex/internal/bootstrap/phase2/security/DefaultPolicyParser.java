/*
 * Turns a policy stream into a map from each grant entry's code base to the permissions listed in
 * it. parse skips tokens until a grant keyword, reads the header up to the opening brace, and
 * hands each permission clause to readPermission, which builds the permission by reflection from
 * its class name.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the grant entries of a policy file in the JDK's policy syntax:
 * <pre>grant codeBase "&lt;&lt;ENGINE CLASSES&gt;&gt;" { permission java.io.FilePermission "/tmp/-", "read"; };</pre>
 * and gives the permissions of each entry by its code base (signedBy and principal clauses are
 * read but not applied).
 */
class DefaultPolicyParser
{
    Map parse(InputStream aStream, KeyStore aKeyStore) throws IOException {
        Map<String, PermissionCollection> result = new HashMap<String, PermissionCollection>();
        StreamTokenizer st = new StreamTokenizer(new InputStreamReader(aStream, StandardCharsets.UTF_8));
        // With an empty syntax and no parseNumbers, digits form words rather than doubles, and the
        // dot keeps a class name such as java.io.FilePermission in one token.
        st.resetSyntax();
        st.wordChars('a', 'z'); st.wordChars('A', 'Z'); st.wordChars('0', '9');
        st.wordChars('.', '.'); st.wordChars('_', '_'); st.wordChars('$', '$');
        st.whitespaceChars(0, ' ');
        st.quoteChar('"');
        st.slashSlashComments(true);
        st.slashStarComments(true);
        try {
            while (st.nextToken() != StreamTokenizer.TT_EOF) {
                // Tokens outside grant entries, such as the semicolon after a closing brace, are
                // skipped; nextToken clears sval for non-word tokens, so they never match.
                if (!"grant".equalsIgnoreCase(st.sval)) {
                    continue;
                }
                // Stays null when the header has no codeBase clause, so such entries are stored
                // under the null key, which HashMap accepts.
                String codeBase = null;
                while (st.nextToken() != '{') {
                    if (st.ttype == StreamTokenizer.TT_EOF) {
                        throw new IOException("Unexpected end of policy in grant entry");
                    }
                    if ("codeBase".equalsIgnoreCase(st.sval)) {
                        st.nextToken();
                        codeBase = st.sval;
                    }
                }
                // Entries with the same code base add to one shared collection rather than
                // replacing each other.
                PermissionCollection pc = result.get(codeBase);
                if (pc == null) {
                    pc = new Permissions();
                    result.put(codeBase, pc);
                }
                while (st.nextToken() != '}') {
                    if ("permission".equalsIgnoreCase(st.sval)) {
                        pc.add(readPermission(st));
                    }
                    else if (st.ttype == StreamTokenizer.TT_EOF) {
                        throw new IOException("Unexpected end of policy in grant entry");
                    }
                }
            }
        }
        finally {
            // The stream is closed even when parsing throws, so the caller must not read it
            // afterwards.
            aStream.close();
        }
        return result;
    }

    private static Permission readPermission(StreamTokenizer st) throws IOException {
        st.nextToken();
        String type = st.sval;
        String name = null;
        String actions = null;
        // For permission java.io.FilePermission "/tmp/-", "read"; this gives name /tmp/- and,
        // after the comma, actions read; permission java.security.AllPermission; reaches the
        // semicolon here and leaves both null.
        if (st.nextToken() == '"') {
            name = st.sval;
            if (st.nextToken() == ',') {
                st.nextToken();
                actions = st.sval;
                st.nextToken();
            }
        }
        // Skips what remains up to the semicolon, so the caller's loop resumes at the next clause.
        while (st.ttype != ';' && st.ttype != StreamTokenizer.TT_EOF) {
            st.nextToken();
        }
        try {
            Class clazz = Class.forName(type);
            // The constructor follows how many strings were read: two with actions, one with just
            // a name, none otherwise; any reflective failure surfaces as an IOException.
            if (actions != null) {
                Constructor c = clazz.getConstructor(String.class, String.class);
                return (Permission) c.newInstance(name, actions);
            }
            if (name != null) {
                Constructor c = clazz.getConstructor(String.class);
                return (Permission) c.newInstance(name);
            }
            return (Permission) clazz.getConstructor().newInstance();
        }
        catch (Exception e) {
            throw new IOException("Unable to create permission " + type + " " + name, e);
        }
    }
}

/*
 * Drives the KeyTool picocli commands end to end against store files in a temporary directory.
 * Each call goes through run, which swaps the standard streams and answers prompts from a string.
 * It keeps everything printed in output, and the test then checks the exit code and that text.
 * Helpers add entries, so the list and remove tests build their state with add commands first.
 * After that, the tests reopen the files through KeyToolHelper to inspect aliases and entries
 * directly. Failures are expected to exit with -1 and print a message, while one case leaves the
 * error to picocli's generic path.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class KeyToolTest {

    /**
     * Expected when the partner type is given in lower case, which shows that the accepted values
     * are matched exactly, including case.
     */
    private static final String UNKNOWN_PARTNER = "Unknown partnerType kon, possible values are: [KON, FD, CLIENT]";

    /**
     * JUnit gives each test method its own empty directory in this field, so store files never
     * carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Set by run once each command finishes and read by the assertions afterwards; it also serves
     * as the failure message so a broken assertion shows what the tool printed.
     */
    private String output;

    @BeforeAll
    static void registerProvider() {
        // Puts BouncyCastle at the head of the provider list, ahead of the JDK providers, once for
        // the whole class.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /** Runs the commands as KeyTool.main joins them, answering prompts with the lines of input. */
    private int run(String input, String... args) {
        // The original streams are saved so the finally block can restore them even when execute
        // throws; otherwise later tests would read from and print into this call's streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so every byte written reaches the buffer before it is turned into
        // output.
        PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setIn(new LinePerRead(input));
        System.setOut(capture);
        System.setErr(capture);
        try {
            // Errors from inside a command go to KeyToolExceptionHandler, which is where the -1
            // exit code checked by assertFails comes from; errors it does not cover return
            // picocli's own codes.
            return new CommandLine(new KeyTool())
                    .setExecutionExceptionHandler(new KeyToolExceptionHandler())
                    .execute(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
            // The text is captured in finally so that it is still there when the command ends with
            // an exception.
            output = printed.toString(StandardCharsets.UTF_8);
        }
    }

    private void assertFails(String message, String input, String... args) {
        // -1 is the exit code that the tool's own handler produces, as distinct from picocli's
        // usage or software codes.
        assertEquals(-1, run(input, args), output);
        assertTrue(output.contains(message), output);
    }

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    private static String resource(String name) throws Exception {
        // This goes through a URI to a file path, so it only works while the test resources sit on
        // the file system, and it fails with a null resource if the name is wrong.
        return Path.of(KeyToolTest.class.getResource(name).toURI()).toString();
    }

    private static KeyStore open(String path, StoreType type) {
        return KeyToolHelper.loadOrCreateStore(new File(path), type);
    }

    private static char[] keyStorePwd() {
        // The KeyStore password comes from the helper and is not typed, which lets tests read
        // protected entries without prompting.
        return KeyToolHelper.getStorePwd(StoreType.KEY_STORE).toCharArray();
    }

    private static String subject(Certificate certificate) {
        return ((X509Certificate) certificate).getSubjectX500Principal().getName();
    }

    private void addKeypair(String keyStore, String partner) throws Exception {
        // "secret" answers the prompt for the password of the PKCS#12 file.
        assertEquals(0, run("secret\n", "add-client-keypair", "-k", keyStore, "-o", partner, "-p", resource("client.p12")), output);
    }

    private void addPassword(String keyStore, String partner, String username, String password) {
        // The bare -u and -p make the command prompt for both values, so the input has two lines,
        // the username first and then the password.
        assertEquals(0, run(username + "\n" + password + "\n", "add-client-password", "-k", keyStore, "-o", partner, "-u", "-p"), output);
    }

    private void addCertificate(String trustStore, String alias, String pem) throws Exception {
        assertEquals(0, run("", "add-certificate", "-t", trustStore, "-a", alias, resource(pem)), output);
    }

    /** Two certificates in the TrustStore; the KON key pair and the FD credentials in the KeyStore. */
    private void fillStores(String trustStore, String keyStore) throws Exception {
        addCertificate(trustStore, "first", "trusted-a.pem");
        addCertificate(trustStore, "second", "trusted-b.pem");
        addKeypair(keyStore, "KON");
        addPassword(keyStore, "FD", "bob", "pw1");
    }

    @Test
    void addCertificateStoresEachCertificateWithItsSubject() throws Exception {
        String ts = path("trust.bks");
        addCertificate(ts, "first", "trusted-a.pem");
        addCertificate(ts, "second", "trusted-b.pem");

        KeyStore trustStore = open(ts, StoreType.TRUST_STORE);
        // Sorted before comparing because the order in which a store lists its aliases is not
        // something the test relies on.
        assertEquals(List.of("first", "second"), Collections.list(trustStore.aliases()).stream().sorted().toList());
        assertEquals("CN=Trusted A", subject(trustStore.getCertificate("first")));
        assertEquals("CN=Trusted B", subject(trustStore.getCertificate("second")));
    }

    @Test
    void addClientKeypairStoresKeyAndChainUnderPartnerAlias() throws Exception {
        String ks = path("key.bks");
        addKeypair(ks, "KON");

        KeyStore keyStore = open(ks, StoreType.KEY_STORE);
        // A key pair is stored under the partner name plus "_CERTIFICATE-pk" and protected with
        // the store password.
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("KON_CERTIFICATE-pk",
                new KeyStore.PasswordProtection(keyStorePwd()));
        assertEquals("EC", entry.getPrivateKey().getAlgorithm());
        assertEquals(1, entry.getCertificateChain().length);
        assertEquals("CN=KeyTool Client", subject(entry.getCertificate()));
    }

    @Test
    void addClientPasswordStoresBase64OfTypedValues() throws Exception {
        String ks = path("key.bks");
        addPassword(ks, "FD", "bob", "pw1");

        KeyStore keyStore = open(ks, StoreType.KEY_STORE);
        // Each typed value is stored as the Base64 of its UTF-8 bytes, so "bob" comes back as the
        // bytes of "Ym9i" and "pw1" as "cHcx".
        assertArrayEquals(Base64.getEncoder().encode("bob".getBytes(StandardCharsets.UTF_8)),
                keyStore.getKey("FD_PASSWORD-cred$u", keyStorePwd()).getEncoded());
        assertArrayEquals(Base64.getEncoder().encode("pw1".getBytes(StandardCharsets.UTF_8)),
                keyStore.getKey("FD_PASSWORD-cred$p", keyStorePwd()).getEncoded());
    }

    @Test
    void listCommandsNameEachAliasAndCertificateSubjects() throws Exception {
        String ts = path("trust.bks");
        String ks = path("key.bks");
        fillStores(ts, ks);

        assertEquals(0, run("", "list-truststore", "-t", ts));
        assertTrue(output.contains(" -- first") && output.contains("principal: CN=Trusted A"), output);
        assertTrue(output.contains(" -- second") && output.contains("principal: CN=Trusted B"), output);

        assertEquals(0, run("", "list-keystore", "-k", ks));
        assertTrue(output.contains(" -- KON_CERTIFICATE-pk") && output.contains("principal: CN=KeyTool Client"), output);
        assertTrue(output.contains(" -- FD_PASSWORD-cred$u") && output.contains(" -- FD_PASSWORD-cred$p"), output);
    }

    @Test
    void removeCommandsDeleteOnlyTheNamedEntries() throws Exception {
        String ts = path("trust.bks");
        String ks = path("key.bks");
        fillStores(ts, ks);
        // The extra CLIENT key pair and KON credentials make sure that removal touches only the
        // named partner and entry kind: removing KON's key pair must leave KON's password entries
        // in place.
        addKeypair(ks, "CLIENT");
        addPassword(ks, "KON", "eve", "pw2");

        assertEquals(0, run("", "remove-certificate", "-t", ts, "-a", "first"), output);
        assertEquals(0, run("", "remove-client-keypair", "-k", ks, "-o", "KON"), output);
        assertEquals(0, run("", "remove-client-password", "-k", ks, "-o", "FD"), output);

        assertEquals(List.of("second"), Collections.list(open(ts, StoreType.TRUST_STORE).aliases()));
        // The two credential entries of one partner share a prefix and end in $u and $p, so
        // removing by partner removes both.
        assertEquals(List.of("CLIENT_CERTIFICATE-pk", "KON_PASSWORD-cred$p", "KON_PASSWORD-cred$u"),
                Collections.list(open(ks, StoreType.KEY_STORE).aliases()).stream().sorted().toList());
    }

    @Test
    void helpListsTheSubcommands() {
        assertEquals(0, run("", "help"));
        for (String command : List.of("add-certificate", "add-client-keypair", "add-client-password", "list-truststore",
                "list-keystore", "remove-certificate", "remove-client-keypair", "remove-client-password")) {
            assertTrue(output.contains(command), output);
        }
    }

    @Test
    void unknownPartnerTypeNamesTheValidOnes() throws Exception {
        String ks = path("key.bks");
        assertFails(UNKNOWN_PARTNER, "secret\n", "add-client-keypair", "-k", ks, "-o", "kon", "-p", resource("client.p12"));
        assertFails(UNKNOWN_PARTNER, "bob\npw1\n", "add-client-password", "-k", ks, "-o", "kon", "-u", "-p");
        assertFails(UNKNOWN_PARTNER, "", "remove-client-keypair", "-k", ks, "-o", "kon");
        assertFails(UNKNOWN_PARTNER, "", "remove-client-password", "-k", ks, "-o", "kon");
        // No store file is created, so the partner type is checked before the store is opened or
        // written.
        assertFalse(new File(ks).exists());
    }

    @Test
    void storePathThatIsADirectoryOrMissingIsRejected() throws Exception {
        String d = dir.toString();
        String missing = path("missing.bks");
        String pem = resource("trusted-a.pem");
        // Add and remove commands report a directory without a colon, while the list commands in
        // the next lines use "directory:"; the expected strings follow that difference.
        assertFails("TrustStore exists and is a directory " + d, "", "add-certificate", "-t", d, "-a", "x", pem);
        assertFails("KeyStore exists and is a directory " + d, "secret\n", "add-client-keypair", "-k", d, "-o", "KON", "-p", resource("client.p12"));
        assertFails("KeyStore exists and is a directory " + d, "bob\npw1\n", "add-client-password", "-k", d, "-o", "FD", "-u", "-p");
        assertFails("TrustStore exists and is a directory: " + d, "", "list-truststore", "-t", d);
        assertFails("KeyStore exists and is a directory: " + d, "", "list-keystore", "-k", d);
        assertFails("TrustStore exists and is a directory " + d, "", "remove-certificate", "-t", d, "-a", "x");
        assertFails("KeyStore exists and is a directory " + d, "", "remove-client-keypair", "-k", d, "-o", "KON");
        assertFails("KeyStore exists and is a directory " + d, "", "remove-client-password", "-k", d, "-o", "FD");

        // Only list and remove commands appear here, since add commands are run elsewhere in this
        // class against files that do not exist yet.
        assertFails("TrustStore file doesn't exist: " + missing, "", "list-truststore", "-t", missing);
        assertFails("KeyStore file doesn't exist: " + missing, "", "list-keystore", "-k", missing);
        assertFails("TrustStore file doesn't exist: " + missing, "", "remove-certificate", "-t", missing, "-a", "x");
        assertFails("KeyStore file doesn't exist: " + missing, "", "remove-client-keypair", "-k", missing, "-o", "KON");
        assertFails("KeyStore file doesn't exist: " + missing, "", "remove-client-password", "-k", missing, "-o", "FD");
        // None of the failed commands may leave the missing file behind.
        assertFalse(new File(missing).exists());
    }

    @Test
    void unreadableInputFilesAreRejected() throws Exception {
        String ts = path("trust.bks");
        String ks = path("key.bks");
        String missing = path("missing.pem");
        assertFails("cert file " + missing + " does not exist", "", "add-certificate", "-t", ts, "-a", "x", missing);
        // A PKCS#12 file handed in as a certificate must be rejected as unreadable.
        assertFails("Couldn't read certificate from file", "", "add-certificate", "-t", ts, "-a", "x", resource("client.p12"));
        assertFails("Private key file " + missing + " does not exist", "secret\n", "add-client-keypair", "-k", ks, "-o", "KON", "-p", missing);
        // "wrong" is not the password of client.p12, so the key cannot be read.
        assertFails("Couldn't read private key from file", "wrong\n", "add-client-keypair", "-k", ks, "-o", "KON", "-p", resource("client.p12"));
        // Zero entries shows that neither failed keypair command stored anything.
        assertEquals(0, open(ks, StoreType.KEY_STORE).size());
    }

    @Test
    void removingEntriesThatAreNotThereFails() throws Exception {
        String ts = path("trust.bks");
        String ks = path("key.bks");
        addCertificate(ts, "first", "trusted-a.pem");
        addPassword(ks, "FD", "bob", "pw1");

        assertFails("Certificate second doesn't exist in TrustStore.", "", "remove-certificate", "-t", ts, "-a", "second");
        assertFails("Private key entry for partner KON doesn't exist in KeyStore.", "", "remove-client-keypair", "-k", ks, "-o", "KON");
        assertFails("Credentials entries for partner KON doesn't exist in KeyStore.", "", "remove-client-password", "-k", ks, "-o", "KON");
        // The two FD credential entries are untouched after the failed removals.
        assertEquals(2, open(ks, StoreType.KEY_STORE).size());
    }

    @Test
    void trustStoreDoesNotOpenAsKeyStore() throws Exception {
        String ts = path("trust.bks");
        addCertificate(ts, "first", "trusted-a.pem");
        // A file written as a TrustStore must not load when it is opened as a KeyStore.
        assertFails("Couldn't load KeyStore.", "", "list-keystore", "-k", ts);
    }

    @Test
    void emptyUsernameEndsInTheGenericHandler() {
        // An empty first line makes the username empty, and that failure is not turned into -1 by
        // KeyToolExceptionHandler, so picocli's SOFTWARE code and generic message come out
        // instead.
        assertEquals(CommandLine.ExitCode.SOFTWARE, run("\npw1\n", "add-client-password", "-k", path("key.bks"), "-o", "FD", "-u", "-p"));
        assertTrue(output.contains("Invocation of Keytool failed with an exception."), output);
    }

    /** Hands out one line per read: without a console, picocli opens a new reader on System.in for each prompt. */
    private static final class LinePerRead extends InputStream {
        private final byte[] bytes;
        private int pos;

        LinePerRead(String input) {
            bytes = input.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int read() {
            // Masking with 0xff returns values from 0 to 255, so a byte such as 0xFF is not read
            // as -1, the end-of-stream marker.
            return pos < bytes.length ? bytes[pos++] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // At the end, -1 is returned and not 0, so readers see the end of input and do not
            // read again.
            if (pos >= bytes.length) {
                return -1;
            }
            int n = 0;
            while (n < len && pos < bytes.length) {
                b[off + n++] = bytes[pos];
                // Copying stops right after a newline, so each read gives at most one line
                // including its '\n'. For input "bob\npw1\n", the first read returns 4 bytes and
                // the second returns "pw1\n".
                if (bytes[pos++] == '\n') {
                    break;
                }
            }
            return n;
        }
    }
}

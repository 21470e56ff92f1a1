/*
 * Checks StringsBDBClient against a prebuilt read-only strings database in strings-db-ro under the
 * environment-root system property. Tests either open a client directly and close it in a finally
 * block, or run main through runMain, which captures what it prints. Lookups cover locale-specific
 * decoding, fallback of three English locales to en_US, marketplace overrides, and the
 * StringsException that each failure raises.
 */
package amazon.localization.stringsdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

/**
 * Tests of StringsBDBClient on the stand-in strings DB that the build loads from stubs/strings.txt
 * into strings-db-ro under apollo.environment.root.
 */
public class StringsBDBClientTest {

    /**
     * Read once when the class loads, so it still holds the root after the property is cleared,
     * and the last test can restore it.
     */
    private static final String ROOT = System.getProperty("apollo.environment.root");
    private static final File DB_DIRECTORY = new File(ROOT, "strings-db-ro");

    /**
     * Swaps System.out for a UTF-8 stream that collects what main prints; the finally restores the
     * real stream even when main throws, and decoding as UTF-8 keeps non-Latin values such as the
     * Japanese one intact.
     */
    private static String runMain(String... args) throws StringsException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            StringsBDBClient.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void commandLineLookupPrintsTheValue() throws StringsException {
        // Arguments are the string id, then an optional locale, then an optional marketplace; main
        // prints the value followed by a newline.
        assertEquals("Amazon Points\n", runMain("crp-amazon-points_30407"));
        assertEquals("Amazonポイント\n", runMain("crp-amazon-points_30407", "ja_JP"));
        assertEquals("Seller jurisdiction\n", runMain("jurisdiction_410_33127", "en_US", "SellerCentral"));
        // a read-write handle can't open while main leaves a read-only one open in this JVM
        new Environment(DB_DIRECTORY, new EnvironmentConfig()).close();
    }

    @Test
    public void demonstrationPrintsRealValues() throws StringsException {
        // With no arguments main runs its demonstration; matching between newlines checks whole
        // lines, and the escape test must be the last line.
        String printed = runMain();
        assertTrue(printed.contains("\nde, with umlaut: Ungültige Verkäufernummer\n"));
        assertTrue(printed.contains("\nsubstituted value: Expiry moved from 2008/03/29 to 2008/09/29. Reason: For no good reason\n"));
        assertTrue(printed.contains("\nen_DE fallback: Amazon Points\n"));
        assertTrue(printed.endsWith("\nEscape character test: Test cUstomer$. /\\../\\\n"));
    }

    @Test
    public void getStringDecodesByLocaleAndFallsBackToEnUs() throws StringsException {
        StringsBDBClient client = new StringsBDBClient(DB_DIRECTORY);
        try {
            assertEquals("Ungültige Verkäufernummer", client.getString("edi-integ_err_vb-invalid_55508", "de_DE").getValue());
            assertEquals("中国邮政", client.getString("china-post_53255", "zh_CN").getValue());
            // An unknown id yields a string whose value is null rather than an exception.
            assertNull(client.getString("this_better_not_exist_99999", "en_US").getValue());
            // en_DE, en_FR and en_JP each return the en_US value.
            for (String locale : new String[] {"en_DE", "en_FR", "en_JP"}) {
                assertEquals("Oval, ½ carat", client.getString("ld_oval_header_3444", locale).getValue());
            }
            // only those three fall back
            assertNull(client.getString("ld_oval_header_3444", "en_GB").getValue());
        } finally {
            client.close();
        }
    }

    @Test
    public void marketplaceOverrideFallsBackToThePlainLocale() throws StringsException {
        StringsBDBClient client = new StringsBDBClient(DB_DIRECTORY);
        try {
            assertEquals("Oval, ½ Karat für Verkäufer", client.getString("ld_oval_header_3444", "de_DE", "SellerCentral").getValue());
            // A marketplace with no override of its own falls back to the plain de_DE value.
            assertEquals("Oval, ½ Karat", client.getString("ld_oval_header_3444", "de_DE", "NotARealMarketplace").getValue());
        } finally {
            client.close();
        }
    }

    @Test
    public void errorsAreStringsExceptions() throws StringsException, IOException {
        StringsBDBClient client = new StringsBDBClient(DB_DIRECTORY);
        try {
            // A null or empty id and an empty locale are each rejected with StringsException.
            assertThrows(StringsException.class, () -> client.getString(null, "en_US"));
            assertThrows(StringsException.class, () -> client.getString("", "en_US"));
            assertThrows(StringsException.class, () -> client.getString("crp-amazon-points_30407", ""));
        } finally {
            client.close();
        }
        assertThrows(StringsException.class, () -> new StringsBDBClient(new File(ROOT, "no-such-folder")));
        // an environment without the strings database is closed again when opening it fails
        File noStringsDB = temporaryFolder.newFolder();
        // Creates an empty environment with no strings database, so only the database open fails.
        new Environment(noStringsDB, new EnvironmentConfig().setAllowCreate(true)).close();
        assertThrows(StringsException.class, () -> new StringsBDBClient(noStringsDB));
        // Opening read-write here would fail if the failed constructor had left its environment
        // open.
        new Environment(noStringsDB, new EnvironmentConfig()).close();
        // With the property cleared, main can't find the root, and the cause is the IOException
        // from reading it.
        System.clearProperty("apollo.environment.root");
        try {
            StringsException e = assertThrows(StringsException.class, () -> runMain("crp-amazon-points_30407"));
            assertEquals("Error getting Apollo environement root.", e.getMessage());
            assertTrue(e.getCause() instanceof IOException);
        } finally {
            // Restored so that tests running later still find the database.
            System.setProperty("apollo.environment.root", ROOT);
        }
    }
}

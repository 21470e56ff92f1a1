package amazon.localization.stringsdb;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

/**
 * Stand-in for the published strings DB, which a separate strings pipeline writes in production.
 * StringsDBLoader reads a plain data file, a line a string ("locale stringId value"; lines starting
 * with # are comments), and writes the strings database of a Berkeley DB JE environment in a folder,
 * creating both, keyed and encoded the way StringsBDBClient reads them.
 */
public class StringsDBLoader {

    private static final Set<String> ISO_8859_1_LOCALES = Set.of(
            "en_US", "en_CA", "en_GB", "fr_CA", "fr_FR", "de_DE", "it_IT", "pt_BR");

    /**
     * Loads a data file into a strings DB.
     *
     * @param args the data file, then the strings DB folder
     * @throws IOException if the data file can't be read
     */
    public static void main(String[] args) throws IOException {
        File dbDirectory = new File(args[1]);
        dbDirectory.mkdirs();
        EnvironmentConfig envConfig = new EnvironmentConfig();
        envConfig.setAllowCreate(true);
        Environment dbEnvironment = new Environment(dbDirectory, envConfig);
        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(true);
        Database stringsDB = dbEnvironment.openDatabase(null, "strings", dbConfig);
        try {
            for (String line : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] fields = line.split(" ", 3);
                Charset charset = ISO_8859_1_LOCALES.contains(fields[0])
                        ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
                DatabaseEntry key = new DatabaseEntry((fields[0] + (char) 0x01 + fields[1]).getBytes(StandardCharsets.UTF_8));
                stringsDB.put(null, key, new DatabaseEntry(fields[2].getBytes(charset)));
            }
        } finally {
            stringsDB.close();
            dbEnvironment.close();
        }
    }
}

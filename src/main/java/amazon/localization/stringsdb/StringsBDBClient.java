package amazon.localization.stringsdb;

import amazon.platform.tools.ApolloEnvironmentInfo;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 *  StringsBDBClient is a java client for accessing (read-only)
 *  Amazon strings from the Berkeley DB.
 *  We suggest using only one StringsBDBClient for all threads in your JVM.  
 *  StringsBDBClient doesn't have a pool of StringsBDBClients managed for you--
 *  if your system needs more throughput, set up your own pool of StringsBDBClients.
 */
public class StringsBDBClient {
    
    /**
     * Appended to the environment root with no separator added, so root "/env" gives
     * "/env/strings-db-ro".
     */
    private static final String STRINGS_DB_PATH = "/strings-db-ro";
    private static final String STRINGS_DB_NAME = "strings";
    /**
     * Separates locale from id in each key: locale, then 0x01, then id.
     */
    private static final char RECORD_SEPARATOR = 0x01;

    /**
     * Final and set exactly once by each constructor before initialize() opens the database.
     */
    private final File dbDirectory;
    private Environment  dbEnvironment;
    private Database stringsDB;
 
    /**
     * Creates a StringsBDBClient instance using the database 
     * which is located at strings-db-ro/ in the ApolloEnvironmentInfo root directory.
     * 
     * @throws StringsException
     */
    public StringsBDBClient() throws StringsException {
        try {
            ApolloEnvironmentInfo apolloEnvInfo = new ApolloEnvironmentInfo();
            String envRoot = apolloEnvInfo.getRoot();
            this.dbDirectory = new File(envRoot + STRINGS_DB_PATH);
        } catch (IOException ie) {
            throw new StringsException("Error getting Apollo environement root." , ie);
        }
        // Runs only after dbDirectory is assigned; the root lookup failure is reported separately
        // above.
        initialize();
    }
    
    /**
     * Creates a StringsBDBClient instance using the database 
     * which is located at dir.
     * 
     * @throws StringsException
     */
    public StringsBDBClient(File dir) throws StringsException {
        this.dbDirectory = dir;
        initialize();
    }
    
    /**
     * Opens the environment and then the "strings" database, both read-only. A null or missing
     * directory throws before anything is opened.
     */
    private void initialize() throws StringsException {
        
        // check directory
        if (dbDirectory != null && dbDirectory.exists()) 
        {
            // create environment
            try {
                EnvironmentConfig envConfig = new EnvironmentConfig();
                // This client only reads, so both the environment and the database are opened
                // read-only.
                envConfig.setReadOnly(true);
                dbEnvironment = new Environment(dbDirectory, envConfig);
            } catch (DatabaseException de) {
                throw new StringsException("Error creating database environment", de);
            }
            
            // open strings DB
            try {
                DatabaseConfig dbConfig = new DatabaseConfig();
                dbConfig.setReadOnly(true);
                stringsDB = dbEnvironment.openDatabase(null, STRINGS_DB_NAME, dbConfig);
            } catch (DatabaseException de) {
                // Closes the environment before rethrowing so a failed constructor leaves no open
                // environment behind.
                dbEnvironment.close();
                throw new StringsException("Error opening database " + STRINGS_DB_NAME + " at " + dbDirectory, de);        
            }   
        }
        else {
            throw new StringsException("Could not find " + STRINGS_DB_NAME + " DB directory: " + dbDirectory);
        }
    }
    
    /** 
     * Closes the Berkeley DB.  Call this before disposing the StringsBDBClient instance.
     * 
     * @throws StringsException
     */    
    public synchronized void close() throws StringsException {
        if (stringsDB != null) {
            try {
                stringsDB.close();
                if (dbEnvironment != null) dbEnvironment.close();
            } catch (DatabaseException de) {
                throw new StringsException("Error closing database and environment", de);
            }
        }      
    }

    /**
     * Loads a string from the Berkeley DB that corresponds to stringId and locale
     *
     * @param stringId The id of the String you want
     * @param locale The locale of the language of String you want
     * @return An AmznString object with the String and identifying traits
     * @see AmznString AmznString
     * @throws StringsException
     */
    public AmznString getString(String stringId, String locale) throws StringsException {
           
        // Null and empty arguments are rejected before any key is built.
        if (stringId == null || stringId.equals("")) {
               throw new StringsException("stringId not defined");
        }
        if (locale == null || locale.equals("")) {
            throw new StringsException("Locale not defined for stringId " + stringId);
        }
        
        // Keys are always UTF-8 (see getDataFromBDB), but values are decoded per locale: these
        // eight locales as ISO-8859-1, all others as UTF-8. Any locale added here must match how
        // its values are stored, or accented characters decode wrongly.
        String encoding = "UTF-8";
        if (locale.equals("en_US") ||
                locale.equals("en_CA") || 
                locale.equals("en_GB") ||
                locale.equals("fr_CA") ||
                locale.equals("fr_FR") ||
                locale.equals("de_DE") ||
                locale.equals("it_IT") ||
                locale.equals("pt_BR")) encoding = "ISO-8859-1";
                
        // Example key: "de_DE" + 0x01 + "edi-integ_err_vb-invalid_55508".
        String stringValue = this.getDataFromBDB(locale + RECORD_SEPARATOR + stringId, encoding);
        
        // A missing string is not an error; the caller gets an AmznString whose value is null.
        // Only en_DE, en_FR and en_JP retry with en_US, and that result carries locale en_US.
        if (stringValue == null) {
            if (locale.equals("en_DE")|| locale.equals("en_FR") || locale.equals("en_JP")) {
                return getString(stringId, "en_US");
            }
        }
        
        return new AmznString(stringId, locale, stringValue);
    }
    
    /**
     * Loads a string from the Berkeley DB that corresponds to stringId, marketplace override, and locale  
     * For strings without marketplace overrides, it is slightly more efficient to use  
     * {@link #getString(String, String) getString(String, String)}
     *
     * @param stringId The id of the String you want
     * @param locale The locale of the language of String you want
     * @param marketplaceOverride The marketplace override for this string, if requested and available
     * @return An AmznString object with the String and identifying traits
     * @see AmznString AmznString
     * @throws StringsException
     */    
	public AmznString getString(String stringId, String locale, String marketplaceOverride) throws StringsException {
    	// The marketplace goes into the locale part of the key, e.g. "mkt=amazon.cn:zh_CN". Such a
    	// locale matches none of the ISO-8859-1 locales above, so override values are always
    	// decoded as UTF-8.
    	AmznString s = this.getString(stringId, "mkt=" + marketplaceOverride + ":" + locale);
    	// When no override value exists, the plain-locale lookup is returned, including its en_US
    	// fallback.
    	if (s == null || s.getValue() == null) s = this.getString(stringId, locale);
    	return s;
    }

    /*
     * Retrieves data from the Berkeley Database
     * 
     * @param dbKey the key that maps to the data that's retrieved
     * @param encoding the charset used to decode the stored data
     * @return data from the database, or null if the key is not found
     * @throws StringsException
     * @see com.sleepycat.je.Database#get Database.get
     */
    private String getDataFromBDB(String dbKey, String encoding) throws StringsException {
        String dbData = null;
        try {
            DatabaseEntry key = new DatabaseEntry(dbKey.getBytes("UTF-8"));
            DatabaseEntry data = new DatabaseEntry();
            // Any status other than SUCCESS, including a missing key, returns null.
            if (stringsDB.get(null, key, data, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                // Stored bytes are decoded with the charset chosen by the caller.
                dbData = new String(data.getData(), encoding);
            }   
            return dbData;
        } catch (DatabaseException de) {
            throw new StringsException("Error getting data for key " + dbKey + " from database", de);
        } catch (UnsupportedEncodingException uee) {
            throw new StringsException("Error converting key to UTF-8 or data to " + encoding, uee);
        }
        
    }
    
    /**
     * With arguments the order is stringId [locale [marketplace]], and locale defaults to en_US.
     * With no arguments it runs the demo lookups below against the default environment root.
     */
    public static void main(String[] args) throws StringsException {
        
    	if (args.length > 0) {
    		StringsBDBClient client = new StringsBDBClient();
    		AmznString value;
    		if (args.length == 3) {
    			value = client.getString(args[0], args[1], args[2]);
    		} else if (args.length == 2) {
    			value = client.getString(args[0], args[1]);
    		}else {
    			value = client.getString(args[0], "en_US");    			
    		}
    		// Prints "null" when the string does not exist.
    		System.out.println(value.getValue());
    		client.close();
    		return;
    	}
    	
        String amazonPointsStringId = "crp-amazon-points_30407";
        String yourPointsStringId = "crp-amazon-points-for-name_30409";
        String csexpCommentStringId = "crp-int-ui-csee-comments_34113";
        String badStringId = "this_better_not_exist_99999";
        String deExampleUmlaut = "edi-integ_err_vb-invalid_55508";
        String exampleHalfSymbol = "ld_oval_header_3444";
        String exampleFrCa = "frequently-bought-together_55605";
        String exampleSellerCentral = "jurisdiction_410_33127";
        String exampleChina = "china-post_53255";
        String exampleChinaNew = "bank-information-joyo";
        String exampleItaly = "adv_error_invite_expired_37775";
        String enLocale = "en_US";
        String jaLocale = "ja_JP";
        String deLocale = "de_DE";
        String frCaLocale = "fr_CA";
        String enJpLocale = "en_JP";
        String cnLocale = "zh_CN";
        String itLocale = "it_IT";
        // Holds a macro so the substitution at the end can test $ and \ in replacement values.
        String exampleEscapeCharacters = "Test ${customerName}";        
        
    	StringsBDBClient client = new StringsBDBClient();
    	AmznString amznString;    		
    	
        // Demonstrate how to get a string with no macro (still returns AmznString object)
    	amznString = client.getString(amazonPointsStringId, jaLocale);                   
  		System.out.println("ja, no macro: " + amznString.getValue());
        amznString = client.getString(amazonPointsStringId, enLocale);                   
  		System.out.println("en, no macro: " + amznString.getValue());
  		
        // Demonstrate how to get a string with macro substitutions 
  		HashMap<String, String> goodSubs = new HashMap<String, String>();
  		goodSubs.put("prev_exp_date", "2008/03/29");
  		goodSubs.put("current_exp_date", "2008/09/29");
  		goodSubs.put("change_reason", "For no good reason");
  		HashMap<String, String> badSubs = new HashMap<String, String>();
  		badSubs.put("name", "Hachiko");
  		
  		amznString = client.getString(csexpCommentStringId, jaLocale);                   
    	System.out.println("ja, macro: " + amznString.getValue());
  		System.out.println("substituted value: " + amznString.getValue(goodSubs));

        amznString = client.getString(csexpCommentStringId, enLocale);                   
        System.out.println("en, macro: " + amznString.getValue());
  		System.out.println("substituted value: " + amznString.getValue(goodSubs));
  		
        // Demonstrate how to get a string with macros when the supplied substitutions
        //    don't match them (unmatched macros are replaced with an empty string)
  		amznString = client.getString(yourPointsStringId, jaLocale);                   
    	System.out.println("ja, macro: " + amznString.getValue());
  		System.out.println("no substituted value: " + amznString.getValue(goodSubs));

        amznString = client.getString(yourPointsStringId, enLocale);                   
        System.out.println("en, macro: " + amznString.getValue());
  		System.out.println("no substituted value: " + amznString.getValue(goodSubs));
  		
  		// Null value AmznString (string doesn't exist). Returns null.
  		amznString = client.getString(badStringId, jaLocale);                  
  		System.out.println("ja, no string: " + amznString.getValue());
    	amznString = client.getString(badStringId, enLocale);                  
  		System.out.println("en, no string: " + amznString.getValue());
  		
  		// be sure we get an accented string here...
  		amznString = client.getString(deExampleUmlaut, deLocale);                   
    	System.out.println("de, with umlaut: " + amznString.getValue());

    	// be sure we get an accented string here...
  		amznString = client.getString(exampleFrCa, frCaLocale);                   
    	System.out.println("fr_CA, with accent: " + amznString.getValue());
    	
       	// be sure we get a half symbol string here...
  		amznString = client.getString(exampleHalfSymbol, deLocale);                   
    	System.out.println("de, with half: " + amznString.getValue());
    	amznString = client.getString(exampleHalfSymbol, enLocale);                   
    	System.out.println("en, with half: " + amznString.getValue());  
    	amznString = client.getString(exampleHalfSymbol, enJpLocale);                   
    	System.out.println("en_JP, with half: " + amznString.getValue());    	
   	
    	// be sure we get a string with accent grave
		amznString = client.getString(exampleItaly, itLocale);                   
    	System.out.println("it_IT, with accent grave: " + amznString.getValue());

       	// be sure we get a Chinese string here...
  		amznString = client.getString(exampleChina, cnLocale);                   
    	System.out.println("CN: " + amznString.getValue()); 
    	
  		amznString = client.getString(exampleChina, cnLocale, "amazon.cn");                   
    	System.out.println("CN: " + amznString.getValue()); 
    	
       	// be sure we get a Chinese string here...
  		amznString = client.getString(exampleChinaNew, cnLocale);                   
    	System.out.println("CN new: " + amznString.getValue()); 
    	
  		amznString = client.getString(exampleChinaNew, cnLocale, "amazon.cn");                   
    	System.out.println("CN new: " + amznString.getValue()); 
    	
		amznString = client.getString(exampleSellerCentral, enLocale, "SellerCentral");                   
    	System.out.println("seller central marketplace string: " + amznString.getValue());
    	
		amznString = client.getString(exampleHalfSymbol, deLocale, "SellerCentral");                   
    	System.out.println("seller central marketplace de, with half: " + amznString.getValue());
    	
		amznString = client.getString("half_carat_3426", "fr_FR", "SellerCentral");                   
    	System.out.println("seller central marketplace fr, with accents: " + amznString.getValue());
    	
		amznString = client.getString(amazonPointsStringId, enLocale, "NotARealMarketplace");                   
    	System.out.println("marketplace to non-marketplace fallback: " + amznString.getValue());
    	
		// en_FR is one of the three locales that fall back to en_US when absent.
		amznString = client.getString(amazonPointsStringId, "en_FR");                   
    	System.out.println("en_FR fallback: " + amznString.getValue());
    		
		amznString = client.getString(amazonPointsStringId, "en_DE");                   
    	System.out.println("en_DE fallback: " + amznString.getValue());
    	
    	Map<String, String> substituteArgs = new HashMap<String, String>();
    	substituteArgs.put("customerName", "cUstomer$. /\\../\\");
    	// Built directly, not read from the database, so only the macro substitution is exercised.
    	amznString = new AmznString("test", "en_US", exampleEscapeCharacters);
    	// Expected output: "Test cUstomer$. /\../\" with the $ and backslashes kept literally.
    	System.out.println("Escape character test: " + amznString.getValue(substituteArgs));
    	    	
    	// done! be sure to release resources...
        client.close();
    }
    
}

package amazon.localization.stringsdb;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  AmznString wraps strings from the strings BerkeleyDB, and manages macro substitution on strings with registered macros.
 */
public class AmznString {
    /**
     * Group 2 is the map key; the optional "hash-get " prefix is ignored, so ${hash-get name} and
     * ${name} both look up "name".
     */
    private static Pattern macroPattern = Pattern.compile("\\$\\{(hash-get )?([a-zA-Z_0-9-.]+)\\}");
    
    private String id;
    private String locale;
    private String value;
    
    /**
     * Creates an AmznString wrapping id, locale and value.
     * 
     * @param id the id of the string
     * @param locale the locale that the string is in
     * @param value the actual string. This string should not be HTML escaped.
     * @see StringsBDBClient#getString(String, String) getString
     */    
    public AmznString(String id, String locale, String value) {
        this.id = id;
        this.locale = locale;
        this.value = value;
    }
    
    /**
     * Gets the id for the string
     * 
     * @return id id for the string
     */
    public String getId() {
        return id;
    }
    
    /**
     * Gets the locale the string is in.
     * 
     * @return locale the locale the string is in
     */
    public String getLocale() {
        return locale;
    }
    
    /**
     * Gets the string. The string may have macros which can be substituted with 
     * {@link #getValue(Map) getValue(Map substituteMacros)}.
     * 
     * @return value the actual string. This string should not be HTML escaped.
     */    
    public String getValue() {
        return value;
    }
    
	/**
	 * Gets the string, with named macros substituted with Map values for macros with the same name.
	 * Macros without a value in the map are replaced with an empty string.
	 * 
	 * @param substituteMacros A map of HashMap keys and values. Each key will be substituted with its value in the string.
	 * @return value the string, with substitutions made if macros are defined in this String or null
	 */    
    public String getValue(Map<String, String> substituteMacros) {
    	// Null or empty values come back unchanged and the map is never read.
    	if (value == null || value.equals("")) return value;
    	Matcher macroMatcher = macroPattern.matcher(value);
    	StringBuffer subValue = new StringBuffer();
    	while (macroMatcher.find()) {
    		String key = macroMatcher.group(2);
    		String macroValue = substituteMacros.get(key);
    		// A macro with no map entry is removed, e.g. "Hi ${x}!" with no "x" gives "Hi !".
    		if (macroValue == null) macroValue = "";
    		// Quoting is required because appendReplacement treats $ and \ as group references and
    		// escapes; the "cUstomer$. ..." value in main would otherwise throw.
    		macroMatcher.appendReplacement(subValue, Matcher.quoteReplacement(macroValue));
    	}
    	// Copies the text after the last macro; without it that text would be dropped.
    	macroMatcher.appendTail(subValue);
    	return subValue.toString();
    }
    
    @Override
    public String toString() {
        return "AmznString { id = " + id + ", " 
            + "locale = " + locale + ", " 
            + "value = " + value + " }";
    }

}

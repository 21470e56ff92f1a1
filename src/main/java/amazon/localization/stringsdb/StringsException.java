package amazon.localization.stringsdb;

/**
 * 
 * StringsException signifies that an exception has occurred while attempting to access
 * a string from the strings DB. 
 *
 */
public class StringsException extends Exception {

	private static final long serialVersionUID = 
		-6892275271790084627L;

	/**
	 * Package-private, so only classes in this package create these exceptions.
	 */
	StringsException(String s) {
		super(s);
	}
	
	StringsException(String s, Throwable e) {
		super(s, e);
	}
}

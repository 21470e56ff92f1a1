/*
 * Checks that getValue replaces ${...} macros from a map and returns null when the string itself
 * has no value.
 */
package amazon.localization.stringsdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Tests of AmznString's macro substitution.
 */
public class AmznStringTest {

    @Test
    public void getValueSubstitutesMacros() {
        Map<String, String> macros = new HashMap<String, String>();
        macros.put("name", "Hachiko");
        macros.put("price", "$5 \\ each");
        AmznString s = new AmznString("id", "en_US", "${name} ${hash-get name}: ${price}${missing}.");
        // Both ${name} and ${hash-get name} resolve to the map entry, the unknown ${missing}
        // becomes empty, and the dollar sign and backslash inside a macro value come out
        // unchanged.
        assertEquals("Hachiko Hachiko: $5 \\ each.", s.getValue(macros));
        assertNull(new AmznString("id", "en_US", null).getValue(macros));
    }
}

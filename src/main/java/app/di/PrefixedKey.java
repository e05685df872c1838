package app.di;

import app.common.PreferenceWriter;

import java.util.regex.Pattern;

/**
 * Generates validated key strings with a fixed prefix.
 * <pre>
 *   PrefixedKey keys = new PrefixedKey("cb");
 *   keys.format("mode");     // returns "cb_mode"
 * </pre>
 * Only letters and digits are allowed in the suffix.
 */
public final class PrefixedKey
{
    /**
     * Accepts one or more Unicode letters or digits and nothing else, so underscores, spaces and
     * the empty string are all rejected.
     */
    public static final Pattern validKeyPattern = Pattern.compile("^[\\p{L}\\p{N}]+$");
    public final String prefix;

    public PrefixedKey(String prefix)
    {
        // The separator is appended once here, so format only has to join prefix and suffix.
        this.prefix = prefix.concat("_");
    }

    public final String format(Object suffix)
    {
        String key = suffix.toString();

        // The check runs on the string form of the suffix, so any object whose toString gives
        // letters or digits is accepted.
        if(!validKeyPattern.matcher(key).matches()) throw new IllegalArgumentException(PreferenceWriter.concat("Invalid key: ", key));

        return(prefix + suffix);
    }
}

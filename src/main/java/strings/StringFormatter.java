/*
 * Outlined start of a string concatenation: a builder that already holds the first part, written
 * the way "+" writes it (a null part reads "null").
 */
package strings;

public final class StringFormatter {

    private StringFormatter() {
    }

    public static StringBuilder begin(String first) {
        return new StringBuilder().append(first);
    }
}

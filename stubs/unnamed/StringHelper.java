// Stand-in for a minified library helper: string concatenation.
package unnamed;

public final class StringHelper {
    private StringHelper() {
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}

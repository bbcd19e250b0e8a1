/** Settings shared across the program. */
public final class Preferences {
    /** Set when the last challenge round ended with points. */
    public static boolean hasScore;
}

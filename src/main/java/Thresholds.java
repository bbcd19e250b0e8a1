/** Hits that one, two and three stars need, one row a game (row 0 is this one). */
public final class Thresholds {
    public static int[][] levels = {{26, 36, 46}};
}

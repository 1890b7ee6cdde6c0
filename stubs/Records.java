// Stand-in for the outside score submission service: never busy (status 0), nothing to clear.
public class Records {
    public static int status = 0;

    public static void clear() {
    }

    public static void submit(int score) {
    }
}

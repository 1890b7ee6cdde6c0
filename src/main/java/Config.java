/**
 * Build settings.
 */
public class Config {
    // language used on the first launch
    public static int defaultLanguage = 0;
}

package config;

/**
 * Texts and colours the host presets for the scan page. A null or empty value keeps the page's
 * own.
 */
public class ToygerText {
    public static String faceTipsText;
    /** A colour in Color.parseColor form, such as "#FF6600". */
    public static String progressColor;
}

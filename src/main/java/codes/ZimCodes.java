package codes;

/**
 * Codes a verification ends with, beside the Z7xxx and Z1xxx codes of the wish step.
 */
public class ZimCodes {
    public static final String SUCCESS = "Z0000";
    /** The user left. */
    public static final String EXIT = "Z1008";
    /** The host's state and the controller's disagree. */
    public static final String STATE_ERROR = "Z1009";
}

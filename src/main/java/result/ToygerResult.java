package result;

/**
 * The outcome of a verification: the code it ended with.
 */
public class ToygerResult {
    public final String code;

    public ToygerResult(String code) {
        this.code = code;
    }
}

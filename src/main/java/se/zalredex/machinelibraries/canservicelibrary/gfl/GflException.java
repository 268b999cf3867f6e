package se.zalredex.machinelibraries.canservicelibrary.gfl;

/**
 * Exception from GFL
 */
public class GflException extends Exception {

    /**
     * Creates instance with the provided message
     *
     * @param errorMessage what happened
     */
    public GflException(String errorMessage) {
        // Checked exception, so callers must catch or declare it.
        super(errorMessage);
    }
}

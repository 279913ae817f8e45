package com.fenvetra.paclet;

/**
 * Thrown when there is an error related to a paclet.
 */
public class PacletException extends Exception {

    //***************************************** Constants

    /**
     * Attempting to install a paclet that is already installed.
     */
    public static final int INSTALLING_DUPLICATE = 0;

    /**
     * Trying to make use of a system documentation paclet that has no documentation.
     */
    public static final int DOC_EXTENSION_MISSING = 1;

    /**
     * Trying to make use of a system documentation paclet that is malformed in some other way.
     */
    public static final int MALFORMED_SYSTEMDOCS_PACLET = 2;

    /**
     * Operation was attempted on a paclet that is not installed.
     */
    public static final int PACLET_NOT_INSTALLED = 10;
    /**
     * Operation was attempted on a paclet that is not installed (alternate version).
     */
    public static final int PACLET_NOT_INSTALLED2 = 11;

    /**
     * A paclet in the original bundled Mathematica directory cannot be uninstalled.
     */
    public static final int CANNOT_UNINSTALL_SYSTEM_PACLET = 12;

    /**
     * The subject for this code is a directory path, not a paclet name. The message tells the user
     * the directory will be deleted at the next startup.
     */
    public static final int COULD_NOT_BE_DELETED = 13;

    /**
     * The subject here is a paclet name. Unlike the previous code, the message promises no
     * deferred deletion.
     */
    public static final int COULD_NOT_BE_DELETED_SYSTEMDOCS = 14;

    //***************************************** Fields 

    protected int code = -1;

    /**
     * Fixed serial version. Changing it makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = 123456789L;

    //***************************************** Constructors

    public PacletException(int code, String msg) {
        // msg is only the subject, for example "Foo" rather than a full sentence. getMessage
        // builds the sentence from code.
        this(msg);
        this.code = code;
    }

    /**
     * Leaves code at -1. No constant uses -1, so getMessage returns msg unchanged.
     */
    public PacletException(String msg) {
        super(msg);
    }

    /**
     * Also leaves code at -1, which gives the raw message. The cause is kept for chaining.
     */
    public PacletException(String msg, Throwable e) {
        super(msg, e);
    }

    //***************************************** Methods

    @Override
    public String getMessage() {
        String message;
        // super.getMessage() is the subject given to the constructor, such as a paclet name or a
        // directory path. Each code wraps that subject in a fixed sentence. For the cases that
        // call trimTrailingPeriod, the subject must be non-null.
        switch (code) {
            case INSTALLING_DUPLICATE:
                message = "Attempting to install a duplicate of the already-installed paclet named " +
                        trimTrailingPeriod(super.getMessage()) +
                        ". This is not a serious error, but it suggests that cached paclet data " +
                        "does not accurately reflect the installed paclets. " +
                        "Try calling RebuildPacletData[].";
                break;

            case DOC_EXTENSION_MISSING:
                message = "System documentation paclet named " + trimTrailingPeriod(super.getMessage()) +
                        " is malformed. It has no Documentation extension.";
                break;

            case MALFORMED_SYSTEMDOCS_PACLET:
                message = "System documentation paclet named " + trimTrailingPeriod(super.getMessage()) +
                        " is malformed.";
                break;

            case PACLET_NOT_INSTALLED:
                message = "Cannot remove paclet named " + trimTrailingPeriod(super.getMessage()) +
                        " because it has not been installed.";
                break;

            case PACLET_NOT_INSTALLED2:
                message = "Cannot perform the requested operation on the paclet named " +
                        trimTrailingPeriod(super.getMessage()) +
                        " because it has not been installed.";
                break;

            case CANNOT_UNINSTALL_SYSTEM_PACLET:
                message = "Paclet named " + trimTrailingPeriod(super.getMessage()) +
                        " was bundled in the original Mathematica layout and cannot be uninstalled.";
                break;

            case COULD_NOT_BE_DELETED:
                message = "The paclet directory " + trimTrailingPeriod(super.getMessage()) +
                        " could not be completely removed. " +
                        "It might have files open in the current Mathematica session. " +
                        "The directory will be automatically deleted the next time Mathematica starts up.";
                break;

            case COULD_NOT_BE_DELETED_SYSTEMDOCS:
                message = "The system documentation paclet named " + trimTrailingPeriod(super.getMessage()) +
                        " could not be completely removed. " +
                        "It might have files open in the current Mathematica session.";
                break;

            // Uncoded exceptions (code -1) and unknown codes return the raw message.
            default:
                message = super.getMessage();
        }
        return message;
    }

    public int getCode() {
        return code;
    }

    /**
     * if the msg string ends in a period, remove it.
     *
     * @param msg input message
     */
    private String trimTrailingPeriod(String msg) {
        // Removes at most one period. For example, "Foo-1.0.." becomes "Foo-1.0." and inner dots
        // are kept.
        if (msg.endsWith(".")) {
            msg = msg.substring(0, msg.length() - 1);
        }
        return msg;
    }
}

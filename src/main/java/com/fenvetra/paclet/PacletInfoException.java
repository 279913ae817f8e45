package com.fenvetra.paclet;

/**
 * <p>
 * Thrown when there is an error related to a PacletInfo object.
 * </p>
 */
public class PacletInfoException extends PacletException {

    //********************************* constants

    /**
     * Paclet name is missing.
     */
    public static final int NO_NAME = 101;

    /**
     * Version number for paclet is missing.
     */
    public static final int NO_VERSION_NUMBER = 110;

    /**
     * Version number for paclet has an incorrect segmentation pattern.
     */
    public static final int BAD_VERSION_NUMBER = 111;

    /**
     * PacletInfo.m file was not found.
     */
    public static final int NOT_FOUND = 120;

    /**
     * An illegal expression is found in a PacletInfo.m file where a Paclet expression is expected.
     */
    public static final int BAD_PACLET_ELEMENT = 130;

    /**
     * An illegal expression is found in a PacletInfo.m file.
     */
    public static final int BAD_EXPRESSION = 131;

    /**
     * An illegal root expression (head is not Paclet) is found in a PacletInfo.m file.
     */
    public static final int BAD_HEAD = 132;

    /**
     * Parsing error within a PacletInfo.m file.
     */
    public static final int PARSING_ERROR = 133;

    /**
     * Unknown parsing error within a PacletInfo.m file.
     */
    public static final int UNKNOWN_PARSING_ERROR = 134;

    /**
     * No paclet information in a PacletInfo.m file.
     */
    public static final int NO_PACLET_INFO_DATA = 135;

    /**
     * Malformed paclet extension.
     */
    public static final int MALFORMED_EXTENSION = 140;

    /**
     * Malformed documentation extension.
     */
    public static final int MALFORMED_DOC_EXT = 141;

    /**
     * Malformed resource extension.
     */
    public static final int MALFORMED_RES_EXT = 142;

    /**
     * Malformed kernel extension.
     */
    public static final int MALFORMED_KERN_EXT = 143;

    /**
     * Malformed generic extension.
     */
    public static final int MALFORMED_GEN_EXT = 144;

    /**
     * Malformed demonstration extension.
     */
    public static final int MALFORMED_DEMO_EXT = 145;

    /**
     * Malformed documentation extension rule.
     */
    public static final int MALFORMED_DOC_EXT_RULE = 150;

    /**
     * Malformed resource extension rule.
     */
    public static final int MALFORMED_RES_EXT_RULE = 151;

    /**
     * Malformed kernel extension rule.
     */
    public static final int MALFORMED_KERN_EXT_RULE = 152;

    /**
     * Malformed generic extension rule.
     */
    public static final int MALFORMED_GEN_EXT_RULE = 153;

    /**
     * Malformed demonstration extension rule.
     */
    public static final int MALFORMED_DEMO_EXT_RULE = 154;

    /**
     * Malformed kernel extension context.
     */
    public static final int MALFORMED_KERN_EXT_CONTEXT = 160;

    /**
     * Malformed kernel extension symbol.
     */
    public static final int MALFORMED_KERN_EXT_SYMBOL = 161;

    /**
     * Malformed documentation resource.
     */
    public static final int MALFORMED_DOC_RESOURCE = 170;

    /**
     * Malformed demonstration resource.
     */
    public static final int MALFORMED_DEMO_RESOURCE = 171;

    /**
     * Fixed serial version. Changing it breaks reading of previously serialized instances.
     */
    static final long serialVersionUID = 12345678912345L;


    //********************************* constructors

    public PacletInfoException(int code, String msg) {
        // Same rule as PacletException: msg is the subject, and code chooses the sentence. No
        // trailing period is trimmed here, so subjects appear exactly as given.
        this(msg);
        this.code = code;
    }

    /**
     * Code stays -1, so the message is returned unchanged.
     */
    public PacletInfoException(String msg) {
        super(msg);
    }

    public PacletInfoException(String msg, Throwable e) {
        super(msg, e);
    }


    //********************************* methods

    @Override
    public String getMessage() {
        String message;
        // These codes (101 and up) must stay disjoint from PacletException's codes (0 to 14). Each
        // super.getMessage() call here runs that class's switch on the same code. A shared value
        // would wrap the subject twice.
        switch (code) {
            case NO_NAME:
                // The subject is ignored, since there is no name to report.
                message = "Paclet Name is missing.";
                break;

            case NO_VERSION_NUMBER:
                // The subject is the paclet name. The same code covers a version that is missing
                // and one that is not numeric.
                message = "VersionNumber is missing or not numeric in paclet named " + super.getMessage();
                break;

            case BAD_VERSION_NUMBER:
                message = "VersionNumber does not have the correct form of digits separated by periods in paclet named " +
                        super.getMessage();
                break;

            case NOT_FOUND:
                // The subject is a path. PacletFactory passes either the PacletInfo.m file path or
                // the paclet directory path.
                message = "PacletInfo.m file not found in " + super.getMessage();
                break;

            case BAD_PACLET_ELEMENT:
                message = "Invalid element in PacletGroup (not a Paclet expression) in " + super.getMessage();
                break;

            case BAD_EXPRESSION:
                message = "Invalid expression in " + super.getMessage();
                break;

            case BAD_HEAD:
                message = "Illegal expression (head is not Paclet) in PacletInfo.m file " + super.getMessage();
                break;

            case PARSING_ERROR:
                // PacletFactory builds the full text, with location, character position, line and
                // column, before throwing. The message is passed through as is.
                message = super.getMessage();     // code has constructed this message beforehand
                break;

            case UNKNOWN_PARSING_ERROR:
                message = "Parsing error in PacletInfo.m file " + super.getMessage() + ". Illegal format.";
                break;

            case NO_PACLET_INFO_DATA:
                message = "No paclet information could be extracted from PacletInfo.m file " + super.getMessage();
                break;

            case MALFORMED_EXTENSION:
                message = "Error in Extension specification in PacletInfo.m file " + super.getMessage();
                break;

            case MALFORMED_DOC_EXT:
                message = "Error in Documentation extension in PacletInfo.m file " + super.getMessage();
                break;

            case MALFORMED_RES_EXT:
                message = "Error in Resource extension in PacletInfo.m file " + super.getMessage();
                break;

            case MALFORMED_KERN_EXT:
                message = "Error in Kernel extension in PacletInfo.m file " + super.getMessage();
                break;

            case MALFORMED_GEN_EXT:
                message = "Error in extension in PacletInfo.m file " + super.getMessage();
                break;

            case MALFORMED_DEMO_EXT:
                message = "Error in Demonstration extension in PacletInfo.m file " + super.getMessage();
                break;

            case MALFORMED_DOC_EXT_RULE:
                message = "Invalid Documentation extension in PacletInfo.m file " + super.getMessage() +
                        ". Elements of extensions must be rules.";
                break;

            case MALFORMED_RES_EXT_RULE:
                message = "Invalid Resource extension in PacletInfo.m file " + super.getMessage() +
                        ". Elements of extensions must be rules.";
                break;

            case MALFORMED_KERN_EXT_RULE:
                message = "Invalid Kernel extension in PacletInfo.m file " + super.getMessage() +
                        ". Elements of extensions must be rules.";
                break;

            case MALFORMED_GEN_EXT_RULE:
                message = "Invalid extension in PacletInfo.m file " + super.getMessage() +
                        ". Elements of extensions must be rules.";
                break;

            case MALFORMED_DEMO_EXT_RULE:
                message = "Invalid Demonstration extension in PacletInfo.m file "
                        + super.getMessage() + ". Elements of extensions must be rules.";
                break;

            case MALFORMED_KERN_EXT_CONTEXT:
                message = "Bad Context in Kernel resource in PacletInfo.m file " + super.getMessage();
                break;

            case MALFORMED_KERN_EXT_SYMBOL:
                message = "Bad Symbol specification in Kernel resource in PacletInfo.m file "
                        + super.getMessage();
                break;

            case MALFORMED_DOC_RESOURCE:
                message = "Error in Documentation resource specification in PacletInfo.m file " + super.getMessage();
                break;

            case MALFORMED_DEMO_RESOURCE:
                message = "Error in Demonstration resource specification in PacletInfo.m file "
                        + super.getMessage();
                break;

            // A PacletException code set on this class lands here. super.getMessage() then formats
            // it with the superclass's sentence.
            default:
                message = super.getMessage();
        }
        return message;
    }
}

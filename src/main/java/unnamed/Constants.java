package unnamed;

public interface Constants {
    /**
     * Null defaults; the drawing helpers skip null strings.
     */
    String DEFAULT_TEXT = null;

    /**
     * Eight default flags, indexed by option position.
     */
    boolean[] OPTION_FLAGS = {true, true, true, true, false, true, false, true};

    String DEFAULT_LABEL = null;
}

package unnamed;

public interface Constants {
    /**
     * Text of an extra last info page, shown above the game version; null for no such page.
     */
    String ABOUT_TEXT = null;

    /**
     * Blink pattern indexed by frame count: on a false frame a selected label is hidden.
     */
    boolean[] BLINK_PATTERN = {true, true, true, true, false, true, false, true};

    String DEFAULT_LABEL = null;
}

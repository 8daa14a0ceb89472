package unnamed;

/**
 * One entry of a GameCanvas menu: the id returned when it is chosen, its label, and whether it
 * can be selected.
 */
public final class MenuItem {
    public final int id;
    public final String label;
    public final boolean enabled;

    /**
     * This form makes an item that can be selected.
     */
    public MenuItem(GameCanvas owner, int id, String label) {
        this(owner, id, label, true);
    }

    public MenuItem(GameCanvas owner, int id, String label, boolean enabled) {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
    }
}

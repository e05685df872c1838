package util;

/**
 * Turns the int codes kept in place of small enums (value = position + 1, 0 = unset) back into
 * their position: the image state of the name/picture dialog (1 change, 2 default, 3 unchanged),
 * the call state, the setting kinds and the pending GATT operation type.
 */
public final class EnumCode {

    private EnumCode() {
    }

    /**
     * A value of 0 means unset and throws, as a null enum would; otherwise value 3 gives position
     * 2.
     */
    public static int ordinal(int value) {
        if (value == 0) throw new NullPointerException();
        return value - 1;
    }
}

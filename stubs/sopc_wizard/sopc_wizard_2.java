/*
 * Stand-in for the system-builder host's wizard helpers.
 */
package sopc_wizard;

public class sopc_wizard_2 {

    /**
     * "0x" and value in upper-case hex, padded to bits/4 digits.
     */
    public static String long_to_address(long value, int bits) {
        return String.format("0x%0" + bits / 4 + "X", value);
    }
}

/*
 * Stand-in for the system-builder host's message class: level 1 is a warning, 2 an error.
 */
package sopc_wizard;

public class sopc_message {
    private final int m_level;
    private final String m_text;

    public sopc_message(int level, String text) {
        m_level = level;
        m_text = text;
    }

    public String toString() {
        return (m_level == 2 ? "Error: " : "Warning: ") + m_text;
    }
}

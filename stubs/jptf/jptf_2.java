/*
 * Stand-in for the system-builder host's PTF library: one node of a PTF tree, with a small reader
 * and writer of the text form. A section is written NAME data { ... }; an assignment
 * key = "value"; is a node with name key, data value and no list of children.
 */
package jptf;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class jptf_2 {
    public String m_name;
    public String m_data;
    protected List<jptf_2> m_children = new ArrayList<>();

    public jptf_2() {
    }

    /**
     * Takes the place of section: same name and data, and the same list of children.
     */
    protected jptf_2(jptf_2 section) {
        m_name = section.m_name;
        m_data = section.m_data;
        m_children = section.m_children;
    }

    public void set_name(String name) {
        m_name = name;
    }

    public void set_data(String data) {
        m_data = data;
    }

    public String get_data() {
        return m_data;
    }

    /**
     * The value of the assignment child named key, null when absent.
     */
    public String get_data(String key) {
        jptf_2 child = get_child(key, null);
        return child == null ? null : child.m_data;
    }

    public void set_data(String key, String value) {
        jptf_2 child = get_child(key, null);
        if (child == null) {
            child = add_child(key, null);
            child.m_children = null;
        }
        child.m_data = value;
    }

    public List<jptf_2> get_children() {
        return m_children;
    }

    /**
     * The first child with this name, and with this data unless data is null.
     */
    public jptf_2 get_child(String name, String data) {
        for (jptf_2 child : m_children) {
            if (child.m_name.equals(name) && (data == null || data.equals(child.m_data))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Each step of path matches a child by name, or by name and data when the step holds a space.
     */
    public jptf_2 get_child_by_path(String path) {
        return find(path, false);
    }

    /**
     * Like get_child_by_path, creating the sections that are absent.
     */
    public jptf_2 get_section_by_path(String path) {
        return find(path, true);
    }

    private jptf_2 find(String path, boolean create) {
        jptf_2 node = this;
        for (String step : path.split("/")) {
            int space = step.indexOf(' ');
            String name = space < 0 ? step : step.substring(0, space);
            String data = space < 0 ? null : step.substring(space + 1);
            jptf_2 child = node.get_child(name, data);
            if (child == null && create) {
                child = node.add_child(name, data);
            }
            if (child == null) {
                return null;
            }
            node = child;
        }
        return node;
    }

    private jptf_2 add_child(String name, String data) {
        jptf_2 child = new jptf_2();
        child.m_name = name;
        child.m_data = data;
        m_children.add(child);
        return child;
    }

    /**
     * Copies the children of this node, deeply, into dest.
     */
    public void copy_ptf(jptf_2 dest) {
        for (jptf_2 child : m_children) {
            jptf_2 copy = dest.add_child(child.m_name, child.m_data);
            if (child.m_children == null) {
                copy.m_children = null;
            } else {
                child.copy_ptf(copy);
            }
        }
    }

    public void delete_ptf(jptf_2 child) {
        m_children.remove(child);
    }

    /**
     * Reads PTF text into a root node that holds its top-level sections.
     */
    public static jptf_2 read_ptf(String text) throws IOException {
        StreamTokenizer t = new StreamTokenizer(new StringReader(text));
        t.resetSyntax();
        t.wordChars(33, 255);
        t.whitespaceChars(0, ' ');
        t.ordinaryChar('{');
        t.ordinaryChar('}');
        t.ordinaryChar('=');
        t.ordinaryChar(';');
        t.quoteChar('"');
        t.commentChar('#');
        jptf_2 root = new jptf_2();
        root.read_children(t);
        return root;
    }

    private void read_children(StreamTokenizer t) throws IOException {
        while (t.nextToken() == StreamTokenizer.TT_WORD) {
            jptf_2 child = add_child(t.sval, null);
            if (t.nextToken() == '=') {
                t.nextToken();
                child.m_data = t.sval;
                child.m_children = null;
                t.nextToken(); // ;
            } else {
                if (t.ttype != '{') {
                    child.m_data = t.sval;
                    t.nextToken(); // {
                }
                child.read_children(t);
            }
        }
    }

    /**
     * Writes the children of this node as PTF text.
     */
    public String write_ptf() {
        StringBuilder b = new StringBuilder();
        for (jptf_2 child : m_children) {
            child.write(b, "");
        }
        return b.toString();
    }

    private void write(StringBuilder b, String indent) {
        if (m_children == null) {
            b.append(indent).append(m_name).append(" = \"").append(m_data).append("\";\n");
            return;
        }
        b.append(indent).append(m_name).append(m_data == null ? "" : " " + m_data).append("\n");
        b.append(indent).append("{\n");
        for (jptf_2 child : m_children) {
            child.write(b, indent + "   ");
        }
        b.append(indent).append("}\n");
    }
}

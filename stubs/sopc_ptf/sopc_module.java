/*
 * Stand-in for the system-builder host's module class: a MODULE section whose MASTER and SLAVE
 * sections are replaced by sopc_master and sopc_slave nodes.
 */
package sopc_ptf;

import java.util.ArrayList;
import java.util.List;

import jptf.jptf_2;

public class sopc_module extends jptf_2 {
    final sopc_system m_system;

    public sopc_module(sopc_system system, jptf_2 section) {
        super(section);
        m_system = system;
        for (int i = 0; i < m_children.size(); i++) {
            jptf_2 child = m_children.get(i);
            if (child.m_name.equals("MASTER")) {
                m_children.set(i, new sopc_master(this, child));
            } else if (child.m_name.equals("SLAVE")) {
                m_children.set(i, new sopc_slave(child));
            }
        }
    }

    public String get_user_name() {
        return m_data;
    }

    public List<sopc_master> get_masters() {
        List<sopc_master> masters = new ArrayList<>();
        for (jptf_2 child : m_children) {
            if (child instanceof sopc_master) {
                masters.add((sopc_master)child);
            }
        }
        return masters;
    }

    public sopc_master get_master_by_name(String data) {
        return (sopc_master)get_child("MASTER", data);
    }

    public void add_master(sopc_master master) {
        m_children.add(master);
    }

    boolean is_enabled() {
        jptf_2 flag = get_child_by_path("SYSTEM_BUILDER_INFO/Is_Enabled");
        return flag == null || !"0".equals(flag.m_data);
    }
}

/*
 * Stand-in for the system-builder host's system class: the modules of a SYSTEM section, each put
 * in the place of its MODULE section.
 */
package sopc_ptf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jptf.jptf_2;

public class sopc_system {
    private final List<sopc_module> m_modules = new ArrayList<>();

    public sopc_system(jptf_2 system_ptf) {
        List<jptf_2> children = system_ptf.get_children();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).m_name.equals("MODULE")) {
                sopc_module module = new sopc_module(this, children.get(i));
                children.set(i, module);
                m_modules.add(module);
            }
        }
    }

    public List<sopc_module> get_modules() {
        return m_modules;
    }

    /**
     * Every master, in file order, that is enabled in a module that is enabled.
     */
    public Collection get_truly_enabled_masters() {
        List<sopc_master> masters = new ArrayList<>();
        for (sopc_module module : m_modules) {
            if (module.is_enabled()) {
                for (sopc_master master : module.get_masters()) {
                    if (master.is_enabled()) {
                        masters.add(master);
                    }
                }
            }
        }
        return masters;
    }

    List<sopc_slave> get_slaves() {
        List<sopc_slave> slaves = new ArrayList<>();
        for (sopc_module module : m_modules) {
            for (jptf_2 child : module.get_children()) {
                if (child instanceof sopc_slave) {
                    slaves.add((sopc_slave)child);
                }
            }
        }
        return slaves;
    }
}

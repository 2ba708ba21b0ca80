/*
 * Stand-in for the system-builder host's slave class: a SLAVE section whose MASTERED_BY sections
 * are replaced by sopc_master_by nodes.
 */
package sopc_ptf;

import java.util.List;

import jptf.jptf_2;

public class sopc_slave extends jptf_2 {

    public sopc_slave(jptf_2 section) {
        super(section);
        List<jptf_2> sbi = get_sbi_section().get_children();
        for (int i = 0; i < sbi.size(); i++) {
            if (sbi.get(i).m_name.equals("MASTERED_BY")) {
                sbi.set(i, new sopc_master_by(sbi.get(i)));
            }
        }
    }

    public jptf_2 get_sbi_section() {
        return get_section_by_path("SYSTEM_BUILDER_INFO");
    }

    public sopc_master_by get_master_by_name(String module, String data) {
        return (sopc_master_by)get_sbi_section().get_child("MASTERED_BY", module + "/" + data);
    }

    public boolean is_mastered_by(sopc_master master) {
        return get_sbi_section().get_child("MASTERED_BY", master.get_full_name()) != null;
    }

    public boolean has_interrupts() {
        return "1".equals(get_sbi_section().get_data("Has_IRQ"));
    }

    public jptf_2 get_irq_master_section(String full_name) {
        return full_name == null ? null : get_sbi_section().get_child("IRQ_MASTER", full_name);
    }

    /**
     * Nothing is cached here: every lookup reads the tree.
     */
    public void invalidate_cache() {
    }
}

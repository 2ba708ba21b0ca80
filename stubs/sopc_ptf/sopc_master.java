/*
 * Stand-in for the system-builder host's master class: a MASTER section of a module.
 */
package sopc_ptf;

import java.util.ArrayList;
import java.util.List;

import jptf.jptf_2;

public class sopc_master extends jptf_2 {
    private final sopc_module m_module;

    public sopc_master(sopc_module module, jptf_2 section) {
        super(section);
        m_module = module;
    }

    public sopc_module get_parent_module() {
        return m_module;
    }

    public String get_module_name() {
        return m_module.get_user_name();
    }

    public String get_user_name() {
        return m_data;
    }

    public String get_full_name() {
        return get_module_name() + "/" + m_data;
    }

    public boolean has_irq() {
        return "1".equals(get_sbi_assignment("Has_IRQ"));
    }

    public boolean is_visible() {
        return !"0".equals(get_sbi_assignment("Is_Visible"));
    }

    boolean is_enabled() {
        return !"0".equals(get_sbi_assignment("Is_Enabled"));
    }

    private String get_sbi_assignment(String key) {
        return get_section_by_path("SYSTEM_BUILDER_INFO").get_data(key);
    }

    public void set_sbi_assignment(String key, String value) {
        get_section_by_path("SYSTEM_BUILDER_INFO").set_data(key, value);
    }

    /**
     * The system's slaves that this master masters or takes interrupts from.
     */
    public List<sopc_slave> get_slaves() {
        List<sopc_slave> slaves = new ArrayList<>();
        for (sopc_slave slave : m_module.m_system.get_slaves()) {
            if (slave.is_mastered_by(this) || slave.get_irq_master_section(get_full_name()) != null) {
                slaves.add(slave);
            }
        }
        return slaves;
    }

    /**
     * ret[0] gets the lowest base address and ret[1] the highest last address of the slaves this
     * master masters; both are 0 when it masters none.
     */
    public void get_slave_range(long[] ret) {
        ret[0] = Long.MAX_VALUE;
        ret[1] = 0;
        for (sopc_slave slave : m_module.m_system.get_slaves()) {
            if (slave.is_mastered_by(this)) {
                jptf_2 sbi = slave.get_sbi_section();
                long base = Long.decode(sbi.get_data("Base_Address"));
                ret[0] = Math.min(ret[0], base);
                ret[1] = Math.max(ret[1], base + Long.decode(sbi.get_data("Address_Span")) - 1);
            }
        }
        if (ret[0] == Long.MAX_VALUE) {
            ret[0] = 0;
        }
    }
}

/*
 * Rewrites each PCI compiler module so that slaves wired to per-BAR virtual masters are wired to
 * shared physical masters instead. insert_adapters first gathers the enabled masters of modules
 * whose class is altera_avalon_pci_compiler. It then picks the virtual master that owns the
 * interrupt. Finally it walks each virtual master's slaves, rewriting or deleting their master
 * assignments, and then disables that virtual master. get_physical_master maps a virtual master's
 * data to a physical name through the bar pattern, and creates that master on the module when it
 * is absent. The interrupt master name and its physical master are found once and shared by every
 * slave pass.
 */
package norvaria;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jptf.jptf_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_default_adapter;
import sopc_ptf.sopc_master;
import sopc_ptf.sopc_master_by;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;
import sopc_ptf.sopc_system;

public class VirtualMasterAdapter extends sopc_default_adapter {

    /**
     * Group 1 keeps the text after the digits and underscores that follow "bar": bar1_2_IO gives
     * IO, and bar0_Non_Prefetchable gives Non_Prefetchable. Data without this prefix makes
     * get_physical_master_name throw IllegalArgumentException.
     */
    private static final Pattern BAR_PATTERN = Pattern.compile(
            "bar[\\d][_\\d]*_(.*)");

    /**
     * IO has no physical master of its own; get_physical_master_name maps it to the
     * Non_Prefetchable name.
     */
    String IOPhysicalMasterName = "IO";
    /**
     * These two names mark physical masters, which the interrupt search skips.
     */
    String PMPhysicalMasterName = "Prefetchable";
    String NPMPhysicalMasterName = "Non_Prefetchable";

    //    Examine system
    //    get virtual masters which are enabled.
    //    for each virtual master:
    //    get physical master
    //    get slave list
    //    for each slave:
    //    remap master assignment to the physical master
    //    set "is enabled" for the virtual masters to 0
    //

    public void insert_adapters(sopc_system system, sopc_class clazz) {
        sopc_master master;
        sopc_slave slave;
        sopc_module module;
        // get_truly_enabled_masters spans the whole system; the filter below keeps only masters of
        // PCI compiler modules, physical masters included.
        Collection all_vm = system.get_truly_enabled_masters();
        Collection enabled_vm = new Vector();

        for (Iterator it = all_vm.iterator(); it.hasNext();) {
            master = (sopc_master)it.next();
            module = master.get_parent_module();
            if (module.get_child_by_path("class").get_data().equals("altera_avalon_pci_compiler")) {
                enabled_vm.add(master);
            }
        }

        // If several virtual masters have IRQs, the last one iterated wins; both values stay null
        // when none has one.
        String interrupt_master = null;
        sopc_master interrupt_phys_master = null;

        // find the interrupt virtual master and make sure its physical master exists
        for (Iterator it = enabled_vm.iterator(); it.hasNext();) {
            master = (sopc_master)it.next();
            if (!master.get_data().equalsIgnoreCase(PMPhysicalMasterName) && !master.get_data().equalsIgnoreCase(NPMPhysicalMasterName)) {
                if (master.has_irq()) {
                    interrupt_master = master.get_full_name();
                    module = master.get_parent_module();
                    // This may create the physical master on the module, so it exists before any
                    // irq section is pointed at it.
                    interrupt_phys_master = get_physical_master(system, module, master);
                }
            }
        }

        //
        // reassign slave modules that are targeted by virtual masters
        //
        for (Iterator vit = enabled_vm.iterator(); vit.hasNext();) {
            sopc_master virtual_master = (sopc_master)vit.next();
            module = virtual_master.get_parent_module();

            try {
                Iterator it = virtual_master.get_slaves().iterator();
                // Called before any slave is touched, so a master whose data fails the bar
                // pattern, such as a physical master, throws here and the catch skips it, leaving
                // its slaves and Is_Enabled as they were.
                sopc_master physical_master = get_physical_master(system, module, virtual_master);

                while (it.hasNext()) {
                    slave = (sopc_slave)it.next();
                    // Finds the slave's entry that names this virtual master as module/data; it is
                    // null when the slave lists the master only through interrupts.
                    sopc_master_by master_by = slave.get_master_by_name(virtual_master.get_module_name(), virtual_master.m_data);

                    //
                    // is interrupt mastered by this master?
                    // if yes, remap it to the new master
                    // else, don't touch it
                    //
                    if (slave.has_interrupts()) {
                        // Only the irq section addressed to the interrupt virtual master is
                        // rewritten; other irq sections are left alone.
                        jptf_2 irq_master_section = slave.get_irq_master_section(interrupt_master);
                        if (irq_master_section != null) {
                            // remap section to physical master
                            irq_master_section.set_data(interrupt_phys_master.get_module_name() + "/" + interrupt_phys_master.m_data);
                        }
                    }

                    if (master_by != null) {
                        // Deleting instead of rewriting keeps the slave from listing the same
                        // physical master twice when two virtual masters map onto it.
                        if (slave.is_mastered_by(physical_master)) {
                            // if slave is already mastered by the physical
                            // master, remove master mastered_by
                            slave.get_sbi_section().delete_ptf(master_by);
                        } else {
                            // if not, then remap it to this master
                            master_by.set_data(physical_master.get_module_name() + "/" + physical_master.m_data);
                        }

                        // Called after either change to master_by.
                        slave.invalidate_cache();
                    }
                }

                // Set only after every slave of this master has been remapped; an exception
                // partway skips it, so the master stays enabled with some slaves already moved.
                virtual_master.set_sbi_assignment("Is_Enabled", "0");
            } catch (Exception e) {}
        }
    }

    private sopc_master get_physical_master(sopc_system system, sopc_module module, sopc_master virtual_master) throws IllegalArgumentException {
        String physical_master_name = get_physical_master_name(virtual_master.get_data());
        sopc_master physical_master = module.get_master_by_name(physical_master_name);

        // On a miss the master is created, then looked up again by the same name so the returned
        // object is the one the module holds.
        if (physical_master == null) {
            create_physical_master(system, module, virtual_master);
            physical_master = module.get_master_by_name(physical_master_name);
        }

        return physical_master;
    }

    private String get_physical_master_name(String data) throws IllegalArgumentException {
        Matcher m = BAR_PATTERN.matcher(data);

        // matches() requires the whole string to fit the pattern, so text before "bar" also
        // throws.
        if (m.matches()) {
            try {
                String physical_master_name = m.group(1);
                // perform translation IO->Non_Prefetchable
                if (physical_master_name.equals(IOPhysicalMasterName)) {
                    physical_master_name = NPMPhysicalMasterName;
                }

                return physical_master_name;
            } catch (Exception e) {
                throw new IllegalArgumentException();
            }

        } else {
            throw new IllegalArgumentException();
        }
    }

    private void create_physical_master(sopc_system system, sopc_module module, sopc_master virtual_master) {
        String name = virtual_master.get_data();
        String physical_master_name = get_physical_master_name(name);
        // create new physical master
        jptf_2 root_ptf = new jptf_2();
        root_ptf.set_name("root");
        root_ptf.set_data("root");
        // Named after the virtual master's data, e.g. MASTER bar0_Prefetchable, under a fresh root
        // tree.
        jptf_2 physical_master_section = root_ptf.get_section_by_path("MASTER " + name);
        // The section takes the virtual master's contents through copy_ptf; its data is then
        // replaced by the physical name, so the later lookup by that name finds it.
        virtual_master.copy_ptf(physical_master_section);
        physical_master_section.set_data(physical_master_name);

        module.add_master(new sopc_master(module, physical_master_section));
    }

}

/*
 * Checks VirtualMasterAdapter.insert_adapters on PTF trees built with the fixtures of
 * VirtualMasterValidatorTest, reading each result straight from the edited tree. The sample case
 * expects three things. The bar masters of pci_compiler are disabled, and Prefetchable and
 * Non_Prefetchable masters exist. Each slave's MASTERED_BY and IRQ_MASTER entries name one of
 * those two, with a single entry where two bar masters map to the same one. The second case
 * expects a master whose name does not follow the barN_ form to be left as it was.
 */
package norvaria;

import static norvaria.VirtualMasterValidatorTest.master;
import static norvaria.VirtualMasterValidatorTest.pci;
import static norvaria.VirtualMasterValidatorTest.slave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;

import org.junit.Test;

import jptf.jptf_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;

public class VirtualMasterAdapterTest {

    /**
     * The module index follows MODULE order in the PTF text, and every fixture slave is named s1,
     * so this path reaches that slave's builder info.
     */
    private static jptf_2 sbi(sopc_system system, int module) {
        return system.get_modules().get(module).get_child_by_path("SLAVE s1/SYSTEM_BUILDER_INFO");
    }

    @Test
    public void replacesSampleVirtualMastersByPhysicalOnes() throws IOException {
        sopc_system system = VirtualMasterValidatorTest.sample();
        new VirtualMasterAdapter().insert_adapters(system, new sopc_class());
        sopc_module pci = system.get_modules().get(0);

        assertNotNull(pci.get_master_by_name("Prefetchable"));
        assertNotNull(pci.get_master_by_name("Non_Prefetchable"));
        for (String data : new String[] { "bar0_Prefetchable", "bar1_Non_Prefetchable", "bar2_IO" }) {
            assertEquals("0", pci.get_child_by_path("MASTER " + data + "/SYSTEM_BUILDER_INFO").get_data("Is_Enabled"));
        }
        assertEquals("pci_compiler/Prefetchable", sbi(system, 1).get_child_by_path("MASTERED_BY").get_data());
        assertEquals("pci_compiler/Non_Prefetchable", sbi(system, 2).get_child_by_path("MASTERED_BY").get_data());
        assertEquals("pci_compiler/Prefetchable", sbi(system, 2).get_child_by_path("IRQ_MASTER").get_data());
        // pio was mastered by bar1_Non_Prefetchable and bar2_IO, which both map to Non_Prefetchable.
        assertEquals(1, sbi(system, 3).get_children().stream().filter(c -> c.m_name.equals("MASTERED_BY")).count());
        assertEquals("pci_compiler/Non_Prefetchable", sbi(system, 3).get_child_by_path("MASTERED_BY").get_data());
    }

    @Test
    public void masterOutsideTheBarPatternIsLeftAlone() throws IOException {
        sopc_system system = VirtualMasterValidatorTest.system(pci(master("control")) + slave("ram", "0x1000", "0x800", "pci/control"));
        new VirtualMasterAdapter().insert_adapters(system, new sopc_class());

        // A single master here shows that no physical master is added when the module has no bar
        // master.
        assertEquals(1, system.get_modules().get(0).get_masters().size());
        assertEquals("1", system.get_modules().get(0).get_child_by_path("MASTER control/SYSTEM_BUILDER_INFO").get_data("Is_Enabled"));
        assertEquals("pci/control", sbi(system, 1).get_child_by_path("MASTERED_BY").get_data());
    }
}

/*
 * Checks VirtualMasterValidator on the sample PTF file and on small systems written as PTF text by
 * the static builders here, which VirtualMasterAdapterTest also uses. Each fixture puts the PCI
 * module first, since validate always checks module 0. Slaves name their master as the module
 * name, a slash and the master name. Tests check the returned messages in order, and also what
 * get_bar_info reports after validation. For an automatic BAR, that report differs from the p_pci_
 * value given.
 */
package norvaria;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import jptf.jptf_2;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;

public class VirtualMasterValidatorTest {
    private final VirtualMasterValidator validator = new VirtualMasterValidator();

    static sopc_system sample() throws IOException {
        return new sopc_system(jptf_2.read_ptf(Files.readString(Path.of("example/sample.ptf"))).get_child_by_path("SYSTEM"));
    }

    static sopc_system system(String modules) throws IOException {
        // The closing brace of SYSTEM is left off, and the reader's loops simply end at end of
        // input.
        return new sopc_system(jptf_2.read_ptf("SYSTEM s { " + modules).get_child_by_path("SYSTEM"));
    }

    /**
     * A PCI compiler module named pci with these masters and p_pci_ parameters, given as name and
     * value pairs.
     */
    static String pci(String masters, String... privates) {
        // Masters sit directly in the module, while the p_pci_ settings go six sections deep under
        // NAMESPACE parameterization.
        StringBuilder b = new StringBuilder("MODULE pci { class = \"altera_avalon_pci_compiler\"; " + masters
                + " WIZARD_SCRIPT_ARGUMENTS { MEGACORE { NETLIST_SECTION { STATIC_SECTION { PRIVATES { NAMESPACE parameterization {");
        // privates must hold an even count; an odd one reads past its end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < privates.length; i += 2) {
            b.append(" PRIVATE p_pci_" + privates[i] + " { value = \"" + privates[i + 1] + "\"; }");
        }
        return b + " } } } } } } }";
    }

    static String master(String data) {
        return "MASTER " + data + " { SYSTEM_BUILDER_INFO { Is_Enabled = \"1\"; } }";
    }

    /**
     * master is a full name such as pci/bar0_Prefetchable.
     */
    static String slave(String module, String base, String span, String master) {
        return "MODULE " + module + " { SLAVE s1 { SYSTEM_BUILDER_INFO { Base_Address = \"" + base + "\"; Address_Span = \""
                + span + "\"; MASTERED_BY " + master + " { priority = \"1\"; } } } }";
    }

    /**
     * Plain notes come back as String and are compared directly, while warnings and errors are
     * compared through toString, which adds their prefix.
     */
    private Vector validate(sopc_system system) {
        return (Vector)validator.validate_module(system, system.get_modules().get(0));
    }

    @Test
    public void validatesSamplePciModule() throws IOException {
        sopc_system system = sample();
        Vector v = validate(system);

        assertEquals("pci_compiler is instantiating pci_mt32 MegaCore function.", v.get(0));
        // 2 KBytes is 2^11 = 0x800 bytes, so the window ends at 0x1000 + 0x800 - 1 = 0x17FF.
        assertEquals("bar0_Prefetchable: PCI BAR Size =  2 KBytes - 11 bits, Avalon Base Address = 0x00001000, "
                + "Avalon End Address = 0x000017FF", v.get(1));
        assertEquals(4, v.size());
        assertEquals("0x00001000", validator.get_bar_info(system.get_modules().get(0), 0, "avalon_address"));
        assertEquals("11", validator.get_bar_info(system.get_modules().get(0), 0, "size"));
    }

    @Test
    public void coreVariantFollowsBusWidthAndMasterCapability() throws IOException {
        // The columns are p_pci_64bit_bus, p_pci_master and the expected core suffix: master
        // capability adds m, and a 64-bit bus turns 32 into 64.
        String[][] cases = { { "0", "0", "t32" }, { "0", "1", "mt32" }, { "1", "0", "t64" }, { "1", "1", "mt64" } };
        for (String[] c : cases) {
            Vector v = validate(system(pci("", "64bit_bus", c[0], "master", c[1], "64bit_bar", "0")));
            assertEquals("pci is instantiating pci_" + c[2] + " MegaCore function.", v.get(0));
        }
    }

    @Test
    public void barValuesAreTheSmallestAlignedWindowOfAtLeastOneKByte() {
        // 0x100 fits in the 1 KByte floor, giving 10 bits and mask 2^10 - 1 = 1023. 0x1F00 and
        // 0x2100 lie on opposite sides of 0x2000, so no aligned 13-bit window holds both, while
        // 0x0 to 0x3FFF (14 bits, mask 16383) does.
        assertEquals("[0, 10, 1023]", Arrays.toString(VirtualMasterValidator.calculate_bar_values(0x0, 0x100)));
        assertEquals("[0, 14, 16383]", Arrays.toString(VirtualMasterValidator.calculate_bar_values(0x1F00, 0x2100)));
    }

    /**
     * bar_0_auto_avalon_address 0 keeps the given base and size, and the one slave covers 0x1000
     * to 0x17FF.
     */
    private Vector validateHardwired(String base, String size) throws IOException {
        return validate(system(pci(master("bar0_Prefetchable"), "master", "1", "64bit_bus", "0", "64bit_bar", "0",
                "bar_0_auto_avalon_address", "0", "bar_0_avalon_address", base, "bar_0_size", size)
                + slave("ram", "0x1000", "0x800", "pci/bar0_Prefetchable")));
    }

    @Test
    public void hardwiredBarIsCheckedAgainstItsSlaves() throws IOException {
        String error = "Error: bar0_Prefetchable: BAR settings do not allow full access to mapped Avalon peripherals ";

        // Base 0x1000 with 11 bits covers the slave exactly, so only the two notes appear. With 10
        // bits, 0x1000 to 0x13FF misses the top half, and the window from 0x1800 misses the slave
        // entirely.
        assertEquals(2, validateHardwired("0x00001000", "11").size());
        assertEquals(error, validateHardwired("0x00001000", "10").get(2).toString());
        assertEquals(error, validateHardwired("0x00001800", "10").get(2).toString());
    }

    @Test
    public void missingSettingsAreReportedAsErrors() throws IOException {
        // bar0 is hardwired but has no bar_0_size, while bar1 is automatic, so its given base of
        // 0x0 is not kept.
        sopc_system system = system(pci(master("bar0_Prefetchable") + master("bar1_Non_Prefetchable"), "master", "1",
                "64bit_bus", "0", "64bit_bar", "0", "bar_0_auto_avalon_address", "0", "bar_0_avalon_address", "0x1000",
                "bar_1_auto_avalon_address", "1", "bar_1_avalon_address", "0x0", "bar_1_size", "10")
                + slave("ram", "0x1000", "0x800", "pci/bar0_Prefetchable") + slave("pio", "0x4000", "0x10", "pci/bar1_Non_Prefetchable"));

        assertEquals("Error: bar0_Prefetchable: BAR size setting is missing or not a number", validate(system).get(2).toString());
        // After the validation on the line above, BAR 1 reports the pio slave's base 0x4000 rather
        // than the given 0x0.
        assertEquals("0x00004000", validator.get_bar_info(system.get_modules().get(0), 1, "avalon_address"));
        // Without 64bit_bus and 64bit_bar, the first message is a parameter error.
        assertEquals("Error: pci: PCI parameter settings are missing or not valid", validate(system(pci("", "master", "1"))).get(0).toString());
    }

    @Test
    public void sixtyFourBitBarFillsBarsZeroAndOne() throws IOException {
        // With 64bit_bar set, BARs 0 and 1 both report bar0's values, 0x1000 and 11 bits from the
        // ram slave, although bar_1 was given 0x0 and 10. bar2 gets the pio base 0x4000 and the
        // 10-bit floor.
        sopc_system system = system(pci(master("bar0_Prefetchable") + master("bar2_Non_Prefetchable"), "master", "1",
                "64bit_bus", "1", "64bit_bar", "1", "bar_0_auto_avalon_address", "1", "bar_0_avalon_address", "0x0", "bar_0_size", "10",
                "bar_1_avalon_address", "0x0", "bar_1_size", "10", "bar_2_auto_avalon_address", "1", "bar_2_avalon_address", "0x0",
                "bar_2_size", "10")
                + slave("ram", "0x1000", "0x800", "pci/bar0_Prefetchable") + slave("pio", "0x4000", "0x10", "pci/bar2_Non_Prefetchable"));
        validate(system);
        sopc_module pci = system.get_modules().get(0);

        for (int bar = 0; bar <= 2; bar++) {
            assertEquals(bar < 2 ? "0x00001000" : "0x00004000", validator.get_bar_info(pci, bar, "avalon_address"));
            assertEquals(bar < 2 ? "11" : "10", validator.get_bar_info(pci, bar, "size"));
        }
    }

    @Test
    public void rangeAboveThirtyOneBitsWarnsAndIsNotAssigned() throws IOException {
        // Slaves at 0x0 and 0x80000000 reach 0x8000000F, which needs 32 bits, one past the 2 GByte
        // limit.
        sopc_system system = system(pci(master("bar0_Prefetchable"), "master", "1", "64bit_bus", "0", "64bit_bar", "0",
                "bar_0_auto_avalon_address", "1", "bar_0_avalon_address", "0x0", "bar_0_size", "10")
                + slave("ram", "0x0", "0x10", "pci/bar0_Prefetchable") + slave("pio", "0x80000000", "0x10", "pci/bar0_Prefetchable"));
        Vector v = validate(system);

        assertEquals("Warning: bar0_Prefetchable: Maximum allowed virtual master size is 2 GBytes - 31 bits. "
                + "Please reassign avalon slave addresses for this virtual master.", v.get(2).toString());
        // The size then stays at the given 10 instead of being computed from the slaves.
        assertEquals("10", validator.get_bar_info(system.get_modules().get(0), 0, "size"));
    }
}

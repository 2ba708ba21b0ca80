/*
 * Validates a PCI compiler module and, for BARs set to automatic, writes the BAR base address and
 * size back into the module. validate_module reads the core parameters and reports the core
 * variant. It then walks the visible masters in order, giving each one a BAR index. For a master
 * with mapped slaves, calculate_bar_values finds the smallest aligned power-of-two window that
 * covers them. Hardwired BARs are checked with IsHardwiredBARValid, and automatic ones are written
 * through set_bar_info. Every BAR setting is a PRIVATE entry named p_pci_bar_<index>_<setting> in
 * the module's parameterization namespace.
 */
package norvaria;

import java.util.Iterator;
import java.util.Vector;

import jptf.jptf_2;

import sopc_ptf.sopc_master;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;
import sopc_ptf.sopc_validator_interface;

import sopc_wizard.sopc_message;
import sopc_wizard.sopc_wizard_2;

/**
 * Validator for the PCI virtual masters.
 * It produces the master specific messages and assigns automatic BAR settings.
 */
public class VirtualMasterValidator implements sopc_validator_interface {

//BAR Size String Definitions
    /**
     * Labels for an encoded BAR size, where N bits means a window of 2^N bytes;
     * getVirtualMasterSize picks one by bit count from 10 to 32.
     */
    String PCI_BAR_SIZE_1K = " 1 KByte - 10 bits";
    String PCI_BAR_SIZE_2K = " 2 KBytes - 11 bits";
    String PCI_BAR_SIZE_4K = " 4 KBytes - 12 bits";
    String PCI_BAR_SIZE_8K = " 8 KBytes - 13 bits";
    String PCI_BAR_SIZE_16K = " 16 KBytes - 14 bits";
    String PCI_BAR_SIZE_32K = " 32 KBytes - 15 bits";
    String PCI_BAR_SIZE_64K = " 64 KBytes - 16 bits";
    String PCI_BAR_SIZE_128K = " 128 KBytes - 17 bits";
    String PCI_BAR_SIZE_256K = " 256 KBytes - 18 bits";
    String PCI_BAR_SIZE_512K = " 512 KBytes - 19 bits";
    String PCI_BAR_SIZE_1M = " 1 MByte - 20 bits";
    String PCI_BAR_SIZE_2M = " 2 MBytes - 21 bits";
    String PCI_BAR_SIZE_4M = " 4 MBytes - 22 bits";
    String PCI_BAR_SIZE_8M = " 8 MBytes - 23 bits";
    String PCI_BAR_SIZE_16M = " 16 MBytes - 24 bits";
    String PCI_BAR_SIZE_32M = " 32 MBytes - 25 bits";
    String PCI_BAR_SIZE_64M = " 64 MBytes - 26 bits";
    String PCI_BAR_SIZE_128M = " 128 MBytes - 27 bits";
    String PCI_BAR_SIZE_256M = " 256 MBytes - 28 bits";
    String PCI_BAR_SIZE_512M = " 512 MBytes - 29 bits";
    String PCI_BAR_SIZE_1G = " 1 GByte - 30 bits";
    String PCI_BAR_SIZE_2G = " 2 GBytes - 31 bits";
    String PCI_BAR_SIZE_4G = " 4 GBytes - 32 bits";

    /**
     * Returns a Vector that mixes plain strings and sopc_message objects. A hardwired BAR whose size
     * is missing or not a number gets an error and the walk goes on; any other exception, such as
     * a missing core parameter section, ends the walk with an error after the messages gathered so
     * far.
     */
    public Object validate_module(sopc_system system, sopc_module component) {
        Vector v = new Vector();

        try {
            // Advances once per visible master, and once more when a 64-bit BAR at index 0 takes
            // two slots, so the first master uses BARs 0 and 1 and the next one uses 2.
            int bar_index = 0;
            sopc_master m;

            String pciMaster = component.get_child_by_path("WIZARD_SCRIPT_ARGUMENTS/MEGACORE/NETLIST_SECTION/STATIC_SECTION/PRIVATES/NAMESPACE parameterization/PRIVATE p_pci_master").get_data("value");
            String pci64bitBus = component.get_child_by_path("WIZARD_SCRIPT_ARGUMENTS/MEGACORE/NETLIST_SECTION/STATIC_SECTION/PRIVATES/NAMESPACE parameterization/PRIVATE p_pci_64bit_bus").get_data("value");
            String pci64bitBar = component.get_child_by_path("WIZARD_SCRIPT_ARGUMENTS/MEGACORE/NETLIST_SECTION/STATIC_SECTION/PRIVATES/NAMESPACE parameterization/PRIVATE p_pci_64bit_bar").get_data("value");

            // core variant from bus width and master capability
            String coreName;
            // A 64-bit bus with master capability gives mt64; a 32-bit bus without it gives t32.
            if (pci64bitBus.equalsIgnoreCase("1")) {
                if (pciMaster.equalsIgnoreCase("1")) {
                    coreName = "mt64";
                } else {
                    coreName = "t64";
                }
            } else if (pciMaster.equalsIgnoreCase("1")) {
                coreName = "mt32";
            } else {
                coreName = "t32";
            }

            // core message
            v.add(component.get_user_name() + " is instantiating pci_" + coreName + " MegaCore function.");

            for (Iterator it = component.get_masters().iterator(); it.hasNext();) {
                m = (sopc_master)it.next();

                // Skipped before the increment at the loop end, so hidden masters take no BAR
                // index.
                if (!m.is_visible()) {
                    continue;
                }

                // get_slave_range fills this array; slave_range[0] and slave_range[1] are used as
                // the lowest and highest slave addresses.
                long[] slave_range = new long[3];

                // Get Slave Range for this master
                m.get_slave_range(slave_range);

                // if mapped Avalon slaves found
                if (slave_range[0] < slave_range[1]) {
                    // For slaves at 0x1000 to 0x17FF this gives base 0x1000, 11 bits and end
                    // 0x17FF.
                    long[] bar_setting = calculate_bar_values(slave_range[0], slave_range[1]);
                    // The bit count is at least 10 because the span is at least 1 KByte; counts up
                    // to 32 get a label, and larger ones print as the bare number.
                    String s = getVirtualMasterSize((int)bar_setting[1]);

                    //Report BAR settings to the user
                    v.add(m.get_user_name() + ": PCI BAR Size = " + s + ", Avalon Base Address = " + sopc_wizard_2.long_to_address(bar_setting[0], 32) + ", Avalon End Address = " + sopc_wizard_2.long_to_address(bar_setting[2], 32));
                    // Sizes above 31 bits are still reported above, but the automatic branch below
                    // writes nothing for them.
                    if (bar_setting[1] > 31) {
                        //If the BAR size is greater than 31, PCI SOPC allows a maximum of 31 only
                        v.add(new sopc_message(1, m.get_user_name() + ": Maximum allowed " + "virtual master size is 2 GBytes - 31 bits. " + "Please reassign avalon slave addresses for " + "this virtual master."));
                    }

                    // A missing auto flag reads "(unknown)", which differs from "0", so such a BAR
                    // takes the automatic branch.
                    if (get_bar_info(component, bar_index, "auto_avalon_address").equals("0")) {
                        //Check if Avalon slaves can be accessed with hard wired settings
                        try {
                            if (IsHardwiredBARValid(get_bar_info(component, bar_index, "avalon_address"), Integer.parseInt(get_bar_info(component, bar_index, "size")), slave_range[0], slave_range[1]) != 1) {
                                // Both partial coverage (0) and no coverage (-1) produce this message.
                                v.add(new sopc_message(2, m.get_user_name() + ": BAR settings do not allow full access to mapped Avalon peripherals "));
                            }
                        } catch (NumberFormatException e) {
                            v.add(new sopc_message(2, m.get_user_name() + ": BAR size setting is missing or not a number"));
                        }

                        // This step plus the one at the loop end skips BAR 1, the second slot of
                        // the 64-bit BAR.
                        if (pci64bitBar.equalsIgnoreCase("1") && bar_index == 0) {
                            //if 64bit BAR selected increase BAR index by one
                            bar_index = bar_index + 1;
                        }
                    } else { //Automatically assign size and Base addr

                        //If the BAR size is greater than 31, PCI SOPC allows a maximum of 31 only
                        if (bar_setting[1] <= 31) {
                            // The 64-bit BAR fills two slots, so both get the same address and
                            // size.
                            if (pci64bitBar.equalsIgnoreCase("1") && bar_index == 0) {
                                //Assign to both lower and upper BAR
                                set_bar_info(component, 0, "avalon_address", sopc_wizard_2.long_to_address(bar_setting[0], 32));
                                set_bar_info(component, 0, "size", Long.toString(bar_setting[1]));
                                set_bar_info(component, 1, "avalon_address", sopc_wizard_2.long_to_address(bar_setting[0], 32));
                                set_bar_info(component, 1, "size", Long.toString(bar_setting[1]));

                                //Increase index
                                bar_index = bar_index + 1;
                            } else {
                                set_bar_info(component, bar_index, "avalon_address", sopc_wizard_2.long_to_address(bar_setting[0], 32));
                                set_bar_info(component, bar_index, "size", Long.toString(bar_setting[1]));
                            }
                        }
                    }
                }

                // Also runs for visible masters with no mapped slaves, so each of them still takes
                // a BAR index.
                bar_index += 1;
            }
        } catch (Exception e) {
            v.add(new sopc_message(2, component.get_user_name() + ": PCI parameter settings are missing or not valid"));
        }

        return (v);
    }

    //
    // The following are used to automatically configure virtual masters
    //

    /**
     * Calculates the BAR settings for a range of addresses.
     * @param start_range - beginning of source range
     * @param end_range - end of source range
     * @return returns bar index 0 has the bar base address index 1 has the size of the bar index 2 has the end_address of the bar
     **/
    static long[] calculate_bar_values(long start_range, long end_range) {
        // Example: start 0x0, end 0x100 gives XOR 0x100, span 0x200 raised to 0x400, base 0x0, 10
        // bits and end 0x3FF.
        long bar;
        long span;
        long mask;
        long start;
        long num_bits_for_start;

        // Find the max smallest power of two range that contains both start and end.
        bar = start_range ^ end_range;
        msg("bar   = " + to_hex(bar));
        // The XOR keeps the bits where start and end differ. A power of two above its highest set
        // bit gives an aligned block in which both addresses share all the higher bits.
        span = round_up2(bar);

        //
        // Extend to at least 1 KByte
        //
        if (span < 1024) {
            // The 1 KByte floor keeps the encoded size at 10 bits or more.
            span = 1024;
        }

        msg("span  = " + to_hex(span));
        // The span is a power of two, so the mask clears exactly the offset bits inside the
        // window.
        mask = ~(span - 1);
        msg("mask  = " + to_hex(mask));
        // Aligning the start down to the span puts end_range inside the same window, since both
        // share every bit above the span.
        start = start_range & mask;
        msg("range = " + to_hex(start) + " - " + to_hex(start + span - 1));

        // Convert span to BAR register encoded value
        num_bits_for_start = bits_to_encode(span - 1);

        // [0] = start
        // [1] = num_bits_for_start
        // [2] = start + (2^num_bits_for_start) - 1

        long[] bar_setting = new long[3];

        bar_setting[0] = start;
        bar_setting[1] = num_bits_for_start;
        // Equals start + span - 1, because span is 2^num_bits_for_start.
        bar_setting[2] = start + ((long)Math.pow(2, (num_bits_for_start))) - 1;

        return bar_setting;
    }

    /**
     * converts the lower 31 bits of a long to an upper case hex string of at least 8 digits.
     * @param n - value to be converted
     * @return the formatted hex string
     */
    static String to_hex(long n) {
        // Bit 31 and above are dropped before formatting, so the text never carries a sign.
        String s = Long.toString((n & 0x7FFFFFFF), 16).toUpperCase();

        // Add '0' to return value up to 8 digits
        while (s.length() < 8) {
            s = "0" + s;
        }

        return s;
    }

    /**
     * Returns the smallest power of 2 greater than span
     */
    static long round_up2(long span) {
        // Examples: 0x7FF needs 11 bits, giving 0x800; 0 needs 0 bits, giving 1.
        return (1L << bits_to_encode(span));
    }

    /**
     * Compute the number of bits needed to encode "range". Useful to determine number of bits to encode memory base address.
     * @param range - the value to encode
     * @return the number of bits needed to represent the range
     */
    static long bits_to_encode(long range) {
        long n;

        // Counts right shifts until the value reaches zero, e.g. 0x3FF gives 10. Zero or negative
        // input gives 0.
        for (n = 0; range > 0; n++) {
            range = range >> 1;
        }

        return n;
    }

    static long str_to_long(String s) {
        long l = 0;

        try {
            // Parses base-16 text without a 0x prefix; text that fails to parse leaves the result
            // at 0.
            l = Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            // ignore
        }

        return l;
    }

    /**
     * debug output hook, output is disabled.
     */
    static void msg(String s) {
    }

    /**
     * When no section exists for that BAR and setting, nothing is written and no error is raised.
     */
    void set_bar_info(jptf_2 pci_ptf, int bar_index, String setting, String value) {
        jptf_2 node;

        node = get_parm_section(pci_ptf, bar_index, setting);

        if (node != null) {
            node.set_data("value", value);
        }
    }

    String get_bar_info(jptf_2 pci_ptf, int bar_index, String setting) {
        jptf_2 node;

        node = get_parm_section(pci_ptf, bar_index, setting);

        if (node != null) {
            return node.get_data("value");
        }

        // Callers compare against "0" or parse the value, so this placeholder is never equal to
        // "0" and is not a number.
        return "(unknown)";
    }

    /**
     * Returns the section of the specified BAR setting from pci_ptf
     */
    private jptf_2 get_parm_section(jptf_2 pci_ptf, int bar_index, String setting) {
        // E.g. bar_index 2 with setting size resolves PRIVATE p_pci_bar_2_size.
        /* The general set BAR information form is */
        return pci_ptf.get_child_by_path("WIZARD_SCRIPT_ARGUMENTS/MEGACORE/NETLIST_SECTION/STATIC_SECTION/PRIVATES/NAMESPACE parameterization/PRIVATE p_pci_bar_" + Integer.toString(bar_index) + "_" + setting);
    }

    /**
        This function verifies if Hardwired BAR setting of Virtual Master is valid or not.
        Parameter: newval - hex string of the hardwired BAR base address,

            bar_size_enc - encoded BAR size in bits,

            slave_range_bot - long value of lower limit of the assigned avalon address range

            slave_range_top - long value of upper limit of the assigned avalon address range

        Return: -1 if hardwired values are outside the slave mapped range.
                        1 if hardwired values cover full slave mapping range.
                        0 if hardwired values cover only part of the slave mapped range.
    */
    private int IsHardwiredBARValid(String newval, int bar_size_enc, long slave_range_bot, long slave_range_top) {
        // bar_top holds the last address the BAR covers: base + 2^bar_size_enc - 1.
        long bar_top = 0;
        long new_bar = 0;
        long bar_size = 0;
        int i;

        //Convert BAR Hex string to long value
        for (i = 0; i < newval.length(); i++) {
            // Characters that are not hex digits are skipped, so "0x1000" still gives 0x1000,
            // since the leading 0 adds nothing.
            char c = newval.charAt(i);
            int nibbleVal = hexValue(c);

            if (nibbleVal != -1) new_bar = (new_bar * 16) + nibbleVal;
        }

        // Once the base sits above the lowest slave address, full coverage (1) is impossible.
        if (new_bar > slave_range_bot) //bar base greater than lower limit, CASE 2 OR 3
        {
            if (new_bar > slave_range_top) //bar base greater than upper limit, CASE 3
            {
                return -1; //All upper and lower range of slave is beyond virtual master
            } else {
                return 0; //Some range of slave mapped to virtual master
            }

        } else //bar base less than lower limit, CASE 1 OR 4
        {
            // Example: base 0x1000 with 11 bits covers up to 0x17FF, so slaves at 0x1000 to 0x17FF
            // return 1, while slaves up to 0x1800 return 0.
            bar_size = (long)Math.pow(2, (bar_size_enc)) - 1;
            bar_top = new_bar + (bar_size);

            if (bar_top < slave_range_bot) //bar base and size below lower limit, CASE 1
            {
                return -1; //All upper and lower range of slave is beyond virtual master
            } else //bar base less than lower limit, size reaches into range of slave, CASE 4
            {
                if (slave_range_top <= bar_top) {
                    return 1; //All upper and lower range of slave mapped to virtual master
                } else {
                    return 0; //Some range of slave mapped to virtual master
                }
            }
        }
    }

    /**
     *  Helper function, returns hex value of passed character.
     *
     *@param ch - hex character read
     *@return  integer hex value of character, -1 if character is not hex
     */
    private int hexValue(char ch) {
        // Stays -1 for any character outside 0-9, A-F and a-f.
        int hexVal = -1;

        switch (ch) {
        case '0':
            hexVal = 0;
            break; // '0' - '0'

        case '1':
            hexVal = 1;
            break; // '1' - '0'

        case '2':
            hexVal = 2;
            break; // '2' - '0'

        case '3':
            hexVal = 3;
            break; // '3' - '0'

        case '4':
            hexVal = 4;
            break; // '4' - '0'

        case '5':
            hexVal = 5;
            break; // '5' - '0'

        case '6':
            hexVal = 6;
            break; // '6' - '0'

        case '7':
            hexVal = 7;
            break; // '7' - '0'

        case '8':
            hexVal = 8;
            break; // '8' - '0'

        case '9':
            hexVal = 9;
            break; // '9' - '0'

        case 'A':
        case 'a':
            hexVal = 10;
            break; // 'A' - 'A' + 10 + '0'

        case 'B':
        case 'b':
            hexVal = 11;
            break; // 'B' - 'A' + 10 + '0'

        case 'C':
        case 'c':
            hexVal = 12;
            break; // 'C' - 'A' + 10 + '0'

        case 'D':
        case 'd':
            hexVal = 13;
            break; // 'D' - 'A' + 10 + '0'

        case 'E':
        case 'e':
            hexVal = 14;
            break; // 'E' - 'A' + 10 + '0'

        case 'F':
        case 'f':
            hexVal = 15;

            break; // 'F' - 'A' + 10 + '0'
       }

        return hexVal;

    }

    /**
     *  Helper function, returns correct BAR size as string.
     *  Takes size as integer
     *@param bar_size
     *@return  bar size as string
     */
    private String getVirtualMasterSize(int bar_size) {
        // Called only with bit counts from calculate_bar_values, which are at least 10, so the
        // default case is reached only for counts above 32.
        String size = "";

        switch (bar_size) {
        case 10:
            size = PCI_BAR_SIZE_1K;
            break;

        case 11:
            size = PCI_BAR_SIZE_2K;
            break;

        case 12:
            size = PCI_BAR_SIZE_4K;
            break;

        case 13:
            size = PCI_BAR_SIZE_8K;
            break;

        case 14:
            size = PCI_BAR_SIZE_16K;
            break;

        case 15:
            size = PCI_BAR_SIZE_32K;
            break;

        case 16:
            size = PCI_BAR_SIZE_64K;
            break;

        case 17:
            size = PCI_BAR_SIZE_128K;
            break;

        case 18:
            size = PCI_BAR_SIZE_256K;
            break;

        case 19:
            size = PCI_BAR_SIZE_512K;
            break;

        case 20:
            size = PCI_BAR_SIZE_1M;
            break;

        case 21:
            size = PCI_BAR_SIZE_2M;
            break;

        case 22:
            size = PCI_BAR_SIZE_4M;
            break;

        case 23:
            size = PCI_BAR_SIZE_8M;
            break;

        case 24:
            size = PCI_BAR_SIZE_16M;
            break;

        case 25:
            size = PCI_BAR_SIZE_32M;
            break;

        case 26:
            size = PCI_BAR_SIZE_64M;
            break;

        case 27:
            size = PCI_BAR_SIZE_128M;
            break;

        case 28:
            size = PCI_BAR_SIZE_256M;
            break;

        case 29:
            size = PCI_BAR_SIZE_512M;
            break;

        case 30:
            size = PCI_BAR_SIZE_1G;
            break;

        case 31:
            size = PCI_BAR_SIZE_2G;
            break;

        case 32:
            size = PCI_BAR_SIZE_4G;
            break;

        default:
            // The bare decimal bit count is shown when no label matches.
            size = Integer.toString(bar_size);
            break;
        }

        return size;
    }
}

/*
 * Does the system-builder host's part for the two plug-ins: reads the PTF file named by the first
 * argument, validates each PCI compiler module, inserts the adapters and prints the result.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import jptf.jptf_2;

import norvaria.VirtualMasterAdapter;
import norvaria.VirtualMasterValidator;

import sopc_library.sopc_class;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;

public class PciExample {

    public static void main(String[] args) throws Exception {
        jptf_2 root = jptf_2.read_ptf(Files.readString(Path.of(args[0])));
        sopc_system system = new sopc_system(root.get_child_by_path("SYSTEM"));

        for (sopc_module module : system.get_modules()) {
            if ("altera_avalon_pci_compiler".equals(module.get_data("class"))) {
                for (Object message : (Iterable)new VirtualMasterValidator().validate_module(system, module)) {
                    System.out.println(message);
                }
            }
        }

        new VirtualMasterAdapter().insert_adapters(system, new sopc_class());
        System.out.print(root.write_ptf());
    }
}

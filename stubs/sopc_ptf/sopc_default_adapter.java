/*
 * Stand-in for the system-builder host's base of adapter plug-ins; the default inserts nothing.
 */
package sopc_ptf;

import sopc_library.sopc_class;

public class sopc_default_adapter {

    public void insert_adapters(sopc_system system, sopc_class clazz) {
    }
}

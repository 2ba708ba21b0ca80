/*
 * Stand-in for the system-builder host's interface of validator plug-ins.
 */
package sopc_ptf;

public interface sopc_validator_interface {

    Object validate_module(sopc_system system, sopc_module module);
}

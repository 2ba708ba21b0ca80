/*
 * Stand-in for the system-builder host's description of a module class.
 */
package sopc_library;

public class sopc_class {
}

/*
 * Stand-in for the system-builder host's class of a slave's MASTERED_BY section.
 */
package sopc_ptf;

import jptf.jptf_2;

public class sopc_master_by extends jptf_2 {

    public sopc_master_by(jptf_2 section) {
        super(section);
    }
}

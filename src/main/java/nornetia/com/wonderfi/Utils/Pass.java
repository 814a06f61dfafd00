/*
 * Status strings for a pass; ACTIVE and PENDING have the same text as Keys.ACTIVE and
 * Keys.PENDING.
 */
package nornetia.com.wonderfi.Utils;

public class Pass {

    public static final String ACTIVE = "ACTIVE";
    public static final String NOT_ACTIVE = "NOT_ACTIVE";
    public static final String PENDING = "PENDING";
}

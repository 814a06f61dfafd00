/*
 * Declares an empty public class in the analytics package with no members.
 */
package nornetia.com.wonderfi.Analytics;

public class Items {
}

/*
 * Callback pair: response receives an input string, and cancel takes no arguments.
 */
package nornetia.com.wonderfi.Interfaces;

public interface DialogResponse {
    void response(String input);
    void cancel();
}

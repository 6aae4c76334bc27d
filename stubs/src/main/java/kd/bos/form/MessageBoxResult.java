// Stand-in for the host platform: the answer to a message box (OK reports Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}

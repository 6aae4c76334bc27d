// Stand-in for the host platform: listens to the filter panel's search.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent e);
}

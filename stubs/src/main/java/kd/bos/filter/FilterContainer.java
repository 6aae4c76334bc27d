// Stand-in for the host platform: the filter panel of a list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;

public class FilterContainer extends Control {
    private final List<SearchClickListener> listeners = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        listeners.add(listener);
    }

    /** The user runs a search with these filter values. */
    public void search(Map<String, Object> filterValues) {
        SearchClickEvent e = new SearchClickEvent(filterValues);
        for (SearchClickListener listener : listeners) {
            listener.click(e);
        }
    }
}

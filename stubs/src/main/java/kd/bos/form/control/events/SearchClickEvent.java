// Stand-in for the host platform: the filter panel's search was run.
package kd.bos.form.control.events;

import java.util.Map;

public class SearchClickEvent {
    private final Map<String, Object> filterValues;

    public SearchClickEvent(Map<String, Object> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}

// Stand-in for the host platform: a link was clicked; a plugin may cancel the default action.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final Object hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(Object hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public Object getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

// Stand-in for zendesk.support.Support (Zendesk Support SDK): the Support module, started on an initialised Zendesk.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private Zendesk zendesk;

    public void init(Zendesk zendesk) {
        if (!zendesk.isInitialized()) throw new IllegalStateException("Zendesk is not initialised");
        this.zendesk = zendesk;
    }

    public boolean isInitialized() { return zendesk != null; }
}

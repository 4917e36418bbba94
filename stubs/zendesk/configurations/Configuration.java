// Stand-in for zendesk.configurations.Configuration (Zendesk SDK): a screen's settings, passed in its intent.
package zendesk.configurations;

import java.io.Serializable;

public interface Configuration extends Serializable {
}

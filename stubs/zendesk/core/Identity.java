// Stand-in for zendesk.core.Identity (Zendesk SDK): who uses the help center.
package zendesk.core;

public interface Identity {
}

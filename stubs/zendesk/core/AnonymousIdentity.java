// Stand-in for zendesk.core.AnonymousIdentity (Zendesk SDK): a user without name or email.
package zendesk.core;

public class AnonymousIdentity implements Identity {
    public AnonymousIdentity() {}
}

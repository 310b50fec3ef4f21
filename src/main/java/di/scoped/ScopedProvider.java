/*
 * Marker interface: a Provider subtype that adds no members.
 */
package di.scoped;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {
}

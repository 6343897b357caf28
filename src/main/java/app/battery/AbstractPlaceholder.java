/*
 * Empty abstract class that declares no members and adds no behavior.
 */
package app.battery;

public abstract class AbstractPlaceholder {
}

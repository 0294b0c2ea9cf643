/*
 * Empty public final class; it declares no fields, constructors or methods.
 */
package co.garlador.garlador;

public final class PlaceholderHolder {
}

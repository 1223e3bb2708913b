/*
 * Declares an empty final class with no fields or methods.
 */
package app.activation;

public final class EmptyHolder {
}

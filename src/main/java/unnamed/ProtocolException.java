/*
 * A checked exception with no fields; its type is its only content.
 */
package unnamed;

public final class ProtocolException extends Exception {
}

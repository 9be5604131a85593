/*
 * Empty public class in package callabex, declaring no fields or methods.
 */
package callabex;

public class MesureEvent {
}

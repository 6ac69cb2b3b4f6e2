/*
 * Holds a static initialize hook whose body is empty, so calling it has no effect.
 */
package app.notification;

public abstract class Initializer {

	public static void initialize() {
	}
}

/*
 * Marker interface implemented by the Application class (NotificationChannelCreator); it declares
 * no methods.
 */
package core;

public interface AppComponent {
}

package app.analytics;

import android.os.Bundle;

/**
 * Logs events and registers per-origin event listeners.
 */
public interface AnalyticsConnector {

  /**
   * Receives the origin as an int, while logEvent and registerListener take the origin as a
   * String.
   */
  interface EventListener {

    /** Event callback. */
    void onEvent(int origin, Bundle extras);
  }

  /**
   * Has no members; the implementation returns an empty anonymous instance.
   */
  interface ListenerRegistration {

  }

  /**
   * Logs a specified event.
   *
   * @param origin The origin of the event.
   * @param name A valid name for the event.
   * @param extras Any data to add.
   */
  void logEvent(String origin, String name, Bundle extras);

  /**
   * Registers a listener for the specified origin.
   *
   * @param origin A valid origin name.
   * @param listener The listener to be run.
   * @return The ListenerRegistration connected to the listener.
   */
  ListenerRegistration registerListener(String origin, EventListener listener);
}

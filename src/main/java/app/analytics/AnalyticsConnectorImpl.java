package app.analytics;

import common.Checks;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.H0_2;
import com.google.firebase.FirebaseApp;

import events.EventSubscriber;

import measurement.MeasurementClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Validates events and forwards them to the measurement client; keeps listener wrappers for the
 * "fiam" and "clx" origins.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {

  /** A lazily initialized singleton instance. */
  private static volatile AnalyticsConnector instance = null;

  /** The measurement client that events are logged to. */
  private final MeasurementClient measurementClient;

  /** Registered listener wrappers, keyed by origin. */
  final Map listeners = new ConcurrentHashMap<>();

  /**
   * Returns the singleton instance of this class.
   *
   * @return The singleton.
   */
  public static AnalyticsConnector getInstance(
      FirebaseApp firebaseApp,
      Context application,
      EventSubscriber subscriber) {
    Checks.checkNotNull(firebaseApp);
    Checks.checkNotNull(application);
    Checks.checkNotNull(subscriber);
    Checks.checkNotNull(application.getApplicationContext());
    // Double-checked locking on the volatile field; every later call returns the first instance
    // and ignores its arguments.
    if (instance == null) {
      synchronized (AnalyticsConnectorImpl.class) {
        if (instance == null) {
          Bundle bundle = new Bundle(1);
          // Only when this condition holds does the bundle carry the data-collection default;
          // otherwise it stays empty.
          if (firebaseApp.u()) {
            subscriber.subscribe(com.google.firebase.b_2.class, Runnable::run, (event) -> {
                      // A later change of the default is taken and not passed on; the client
                      // below keeps the value the bundle gave it.
                    });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.t());
          }
          // The measurement client is built once here, from the application context and the bundle
          // above.
          instance = new AnalyticsConnectorImpl(H0_2
              .f(application, null, null, null, bundle)
              .w());
        }
      }
    }
    return instance;
  }

  private AnalyticsConnectorImpl(MeasurementClient measurementClient) {
    Checks.checkNotNull(measurementClient);
    this.measurementClient = measurementClient;
  }

  @Override
  public void logEvent(
      String origin,
      String name,
      Bundle extras) {
    // A null extras is replaced by an empty bundle so the validators below never see null.
    if (extras == null) {
      extras = new Bundle();
    }

    // Each failed check drops the event silently; nothing is logged and no error is raised.
    if (!com.google.firebase.analytics.connector.internal.a_2.f(origin)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.a_2.c(name, extras)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.a_2.d(origin, name, extras)) {
      return;
    }

    // Runs only after all three checks pass and may adjust extras before forwarding.
    com.google.firebase.analytics.connector.internal.a_2.b(origin, name, extras);

    // All checks passed; forward the event.
    measurementClient.logEvent(origin, name, extras);
  }

  @Override
  public ListenerRegistration registerListener(
      String origin, EventListener listener) {
    Checks.checkNotNull(listener);

    if (!com.google.firebase.analytics.connector.internal.a_2.f(origin)) {
      return null;
    }
    // An origin holds at most one listener; a second registration returns null and keeps the
    // first.
    if (hasListener(origin)) {
      return null;
    }

    Object namedWrapper = null;
    // Only "fiam" and "clx" get a wrapper; any other valid origin returns null and stores nothing.
    if ("fiam".equals(origin)) {
      namedWrapper = new com.google.firebase.analytics.connector.internal.d_2(measurementClient, listener);
    } else if ("clx".equals(origin)) {
      namedWrapper = new com.google.firebase.analytics.connector.internal.f_2(measurementClient, listener);
    }

    if (namedWrapper == null) {
      return null;
    }

    this.listeners.put(origin, namedWrapper);
    return new ListenerRegistration() {
    };
  }

  private boolean hasListener(String origin) {
    // The isEmpty call throws on a null origin.
    return !origin.isEmpty()
        && this.listeners.containsKey(origin)
        && this.listeners.get(origin) != null;
  }
}

/*
 * Empty abstract class with no members, state or behavior.
 */
package com.quatalio.rainrain.analytics;

public abstract class AnalyticsMarkerB {
}

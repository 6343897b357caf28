/*
 * Empty abstract class with no members, state or behavior.
 */
package com.quatalio.rainrain.activities;

public abstract class ActivityMarkerB {
}

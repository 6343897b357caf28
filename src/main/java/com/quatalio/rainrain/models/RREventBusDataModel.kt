/*
 * Pairs an event type with an optional payload of any type.
 */
package com.quatalio.rainrain.models

import app.util.EventType

class RREventBusDataModel(type: EventType, data: Any?) {
    var type: EventType = type
    var data: Any? = data
}

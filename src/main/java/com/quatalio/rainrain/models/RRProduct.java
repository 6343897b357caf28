/*
 * Describes a purchasable item by id, title, description, formatted price and whether it is a
 * subscription or an in-app item; KnownId fixes two product id strings.
 */
package com.quatalio.rainrain.models;

public interface RRProduct {

    enum Type {
        SUBSCRIPTION,
        IN_APP
    }

    enum KnownId {
        MONTHLY("rainrainpremium"),
        ANNUALLY("rainrainpremiumannual");

        private final String id;

        KnownId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    String getId();
    String getTitle();
    String getDescription();

    String getFormattedPrice();
    Type getType();
}

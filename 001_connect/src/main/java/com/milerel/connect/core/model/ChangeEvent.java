/*
 * Event subtype whose clear simply delegates to Event's reset.
 */
package com.milerel.connect.core.model;

public class ChangeEvent<P> extends Event<P> {

    @Override
    public void clear() {
        super.clear();
    }

}

/*
 * Gives serializable models equality and hashing by their getIdentifier() string, falling back to
 * object identity when either identifier is null.
 */
package com.dornezo.familylocator.data.entity;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {

    @Override
    public int hashCode() {
        // A null id uses the identity hash, consistent with the equals fallback.
        if (getIdentifier() == null) {
            return super.hashCode();
        }
        return getIdentifier().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (getIdentifier() != null && o != null && o.getClass() == this.getClass()) {
            BaseModel m = (BaseModel) o;
            if (m.getIdentifier() != null) {
                return (this.getIdentifier().equals(m.getIdentifier()));
            }
        }
        return super.equals(o);
    }


    /**
     * Subclasses supply the key, and it may be null.
     */
    public abstract String getIdentifier();

}

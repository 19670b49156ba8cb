/*
 * Holds one offer's id, display text, price and availability flags, with value-style equality over
 * most of them.
 */
package com.adobe.dps.viewer.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Offer {
    public String id = null;

    public String type = null;

    public String label = null;
    public String description = null;

    public String price = null;

    public boolean isAvailable = false;
    public boolean isFree = false;

    @Override
    public String toString() {
        MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        tsh.add("id", this.id);
        tsh.add("label",this.label);
        tsh.add("description",this.description);
        tsh.add("isAvailable",this.isAvailable);
        tsh.add("isFree",this.isFree);
        tsh.add("price",this.price);
        return tsh.toString();
    }

    @Override
    public boolean equals( Object o) {
        if( o instanceof  Offer) {
            Offer offer = ( Offer ) o;

            // type takes no part in equals, hashCode or toString, so two offers that differ only
            // in type are equal.
            return Objects.equal( this.id, offer.id) &&
                    Objects.equal( this.label, offer.label) &&
                    Objects.equal( this.description, offer.description) &&
                    Objects.equal( this.isAvailable, offer.isAvailable) &&
                    Objects.equal( this.isFree, offer.isFree) &&
                    Objects.equal( this.price, offer.price);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal offers share hash codes; the
        // booleans are boxed into the array.
        Object[] fields = { this.id, this.label, this.description,
                this.isAvailable, this.isFree, this.price };

        return Objects.hashCode(fields);
    }
}

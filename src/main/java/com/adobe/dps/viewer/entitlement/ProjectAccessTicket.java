package com.adobe.dps.viewer.entitlement;

import java.util.Objects;

/**
 * @exclude
 * Stores information about the project for which access is given in an entitlement response.
 */
public class ProjectAccessTicket {
    /** The access ticket. */
    public final String ticket;
    /** Signature of the ticket. */
    public final String signature;
    /** Key ID for the key used to sign the ticket. */
    public final String signingKeyId;
    /** Timestamp of the ticket. */
    public final long timestamp;
    /** Duration for which this ticket is valid. */
    public final long duration;

    /**
     * Immutable value object; equality covers all five fields.
     */
    public ProjectAccessTicket(String ticket, String signature, String signingKeyId, long timestamp, long duration) {
        this.ticket = ticket;
        this.signature = signature;
        this.signingKeyId = signingKeyId;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, so equal tickets hash alike.
        return Objects.hash(ticket, signature, signingKeyId, timestamp, duration);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ProjectAccessTicket) {
            ProjectAccessTicket other = (ProjectAccessTicket) o;
            // The long fields are boxed here and compared by value.
            return Objects.equals(ticket, other.ticket) &&
                    Objects.equals(signature, other.signature) &&
                    Objects.equals(signingKeyId, other.signingKeyId) &&
                    Objects.equals(timestamp, other.timestamp) &&
                    Objects.equals(duration, other.duration);
        } else {
            return false;
        }
    }
}

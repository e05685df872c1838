/*
 * Immutable pairing of a payload object with its ProductData. equals and hashCode mix in the
 * constant Priority.DEFAULT, so only payload and productData tell two events apart.
 */
package app.transport;


/**
 * Wraps an event and some meta data around it.
 */
public final class Event {

    public final Object payload;
    public final ProductData productData;

    public Event(Object payload, ProductData productData) {
        this.payload = payload;
        this.productData = productData;
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Event)) {
            return false;
        }
        Event that = (Event) o;
        // The Priority term is always true; this event's payload and productData must be non-null,
        // or equals and hashCode throw NullPointerException.
        return
                this.payload.equals(that.payload)
                        && Priority.DEFAULT.equals(Priority.DEFAULT)
                        && this.productData.equals(that.productData);
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        // h is multiplied twice before payload is XORed in, then each later term follows its own
        // multiply by 1000003; the Priority term adds the same value to every event's hash.
        h *= 1000003;
        h ^= payload.hashCode();
        h *= 1000003;
        h ^= Priority.DEFAULT.hashCode();
        h *= 1000003;
        h ^= productData.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // The code entry always prints as null.
        return "Event{"
                + "code=" + null + ", "
                + "payload=" + payload + ", "
                + "priority=" + Priority.DEFAULT + ", "
                + "productData=" + productData
                + "}";
    }
}

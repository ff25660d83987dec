/*
 * Immutable value that holds a non-null messaging payload and optional product data. Equality,
 * hashing and text cover four slots in a fixed order: a code slot that is always null, the
 * payload, the shared RequestActionListener.DEFAULT reported as priority, and the product data.
 */
package app.transport;

import com.google.firebase.messaging.reporting.MessagingClientEventExtension;

// Event carrying a messaging payload, the default priority and optional product data
public final class TransportEvent {
    public final ProductData productData;
    public final Object payload;

    public TransportEvent(MessagingClientEventExtension payload, ProductData productData) {
        // The payload is checked here so that equals and hashCode can call its methods without
        // checks of their own. productData may be null, and both of those methods handle that
        // case.
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }

        this.payload = payload;
        this.productData = productData;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof TransportEvent) {
            TransportEvent that = (TransportEvent) o;
            return this.payload.equals(that.payload)
                    && RequestActionListener.DEFAULT.equals(RequestActionListener.DEFAULT)
                    && (this.productData == null ? that.productData == null : this.productData.equals(that.productData));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each slot multiplies by 1000003 and then XORs in its hash. The first multiply with no
        // XOR stands for the null code slot, and a null productData adds ^ 0 at the end.
        int h$ = 1;
        h$ *= 1000003;
        // code is always null and contributes 0
        h$ *= 1000003;
        h$ ^= payload.hashCode();
        h$ *= 1000003;
        h$ ^= RequestActionListener.DEFAULT.hashCode();
        h$ *= 1000003;
        h$ ^= (productData == null) ? 0 : productData.hashCode();
        return h$;
    }

    @Override
    public final String toString() {
        return "Event{"
                + "code=" + null + ", "
                + "payload=" + payload + ", "
                + "priority=" + RequestActionListener.DEFAULT + ", "
                + "productData=" + productData
                + "}";
    }
}

/*
 * Immutable holder of an optional product id, compared by value, with null allowed.
 */
package app.transport;

/**
 * Meta data that describes a product.
 */
public final class ProductData {

    public final Integer productId;


    public ProductData(Integer productId) {
        this.productId = productId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ProductData) {
            ProductData that = (ProductData) o;
            // Two null ids are equal, and a null id never equals a set one: new ProductData(null)
            // equals another null-id instance but not new ProductData(5).
            if (this.productId == null) {
                return that.productId == null;
            }
            return this.productId.equals(that.productId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        // A null id hashes as 1000003 ^ 0 = 1000003, so all null-id instances share one hash, as
        // their equality requires.
        h ^= (productId == null) ? 0 : productId.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "ProductData{"
                + "productId=" + productId
                + "}";
    }
}

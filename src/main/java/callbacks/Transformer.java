/*
 * Declares a function that takes a Supplier and returns an Object.
 */
package callbacks;

public interface Transformer {

    Object apply(Supplier supplier);

    interface Supplier {

        Object get();

    }

}

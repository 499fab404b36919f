package com.adobe.fmdita.ditacore.adapters;

/**
 * A one-method transform. The implementations in this package change the given list or map and
 * return it.
 */
public interface Adapter<Input, Return> {
    /**
     * This method applies a generic operation to several objects of the same type including Lists and Maps
     * and returns a transformed object
     *
     * @param in The Object of type Input on which the operation is to be performed
     * @return The updated Object of type Return with the operation applied
     */
    Return adapt(Input in);
}

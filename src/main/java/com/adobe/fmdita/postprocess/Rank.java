/*
 * Sorts a caller-supplied list in place and hands out items from its front in batches. Each batch
 * is removed, so later calls continue where earlier ones stopped.
 */
package com.adobe.fmdita.postprocess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Rank<T> {
    ArrayList<T> values;
    Comparator<T> itemOrder;

    public Rank(ArrayList<T> values, Comparator<T> itemOrder) {
        this.values = values;
        this.itemOrder = itemOrder;
        Collections.sort(values, itemOrder);
    }
    
    public Iterator<T> take(int n) {
        List<T> newvalues = new ArrayList<T>();
        while (n > 0) {
            // Asking for more items than size() returns throws IndexOutOfBoundsException. An n of
            // zero or less gives an empty iterator.
            newvalues.add(values.remove(0));
            n--;
        }
        return newvalues.iterator();
    }
    
    public int size() {
        return values.size();
    }
    
}

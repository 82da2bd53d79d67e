// Stand-in for the printer maker's SDK class com.syrovia.common.SortableList: a list that sorts
// itself.
package com.syrovia.common;

import java.util.ArrayList;
import java.util.Comparator;

public class SortableList<E> extends ArrayList<E> {

    public void sortBy(Comparator<? super E> comparator) {
        sort(comparator);
    }
}

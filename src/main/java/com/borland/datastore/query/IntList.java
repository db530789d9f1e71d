/*
 * Growable list of ints whose storage starts at 5 slots and doubles when full (5, 10, 20 and so
 * on).
 */
package com.borland.datastore.query;

class IntList {
    int size;

    int[] elements;

    final void add(int elem) {
        if (elements.length == size) {
            int[] newArray = new int[size * 2];
            copyTo(newArray);
            elements = newArray;
        }
        elements[size++] = elem;
    }

    /**
     * dest must hold at least size elements.
     */
    final void copyTo(int[] dest) {
        System.arraycopy(elements, 0, dest, 0, size);
    }

    final int getSize() {
        return size;
    }

    IntList() {
        elements = new int[5];
    }
}

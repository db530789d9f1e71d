/*
 * Holds a growable array of expression nodes with a count of used slots, and recycles lists of the
 * default capacity through a static pool. A list is taken with acquire or built with a
 * constructor, then filled with add, insert or addAll, and edited in place. It is usually finished
 * by toExprArray or toQueryArray, which may return it to the pool, so the caller must stop using
 * it afterwards.
 */
package com.borland.datastore.query;

class ExprList {

    /** List of available ExprList objects. */
    private static final Object POOL_LOCK = new Object();
    /**
     * Head of a singly linked stack of released lists, chained through next.
     */
    private static ExprList pool = null;

    /** Default capacity; only lists of this capacity are returned to the pool. */
    static final int POOL_SIZE = 10;

    // Member data

    private ExprList next;
    int size;
    /**
     * Slots from size to the end of the array are spare capacity.
     */
    Expr[] items;

    // Conversion

    Expr foldOr(ExprBuilder builder) {
        // Builds a left-deep chain, so [a, b, c] gives or(or(a, b), c) and a single item is
        // returned alone. items[0] is read even when size is 0.
        Expr result = items[0];
        for (int i = 1; i < this.size; ++i)
            result = builder.or(0, result, items[i]);
        return result;
    }

    Expr foldConcat(ExprBuilder builder) {
        // Uses the same left-deep folding as foldOr, with concat nodes.
        Expr result = items[0];
        for (int i = 1; i < this.size; ++i)
            result = builder.concat(0, result, items[i]);
        return result;
    }

    // Disposal

    final void release() {
        for (int i = 0; i < size; i++)
            items[i] = null;
        size = 0;
        // Only lists still at the default capacity are pooled; lists of any other capacity are
        // left for the garbage collector. Either way the caller must not use the list afterwards.
        if (items.length == POOL_SIZE) {
            synchronized (POOL_LOCK) {
                next = pool;
                pool = this;
            }
        }
    }

    final Query[] toQueryArray() {
        if (items.length == 0)
            return null;
        Query[] rslt = new Query[size];
        // Copies the used slots and then releases the list, so the returned array is all the
        // caller keeps.
        System.arraycopy(items, 0, rslt, 0, size);
        release();
        return rslt;
    }

    final Expr[] toExprArray() {
        if (items.length == 0)
            return null;
        // An exactly full array is returned as is and the list is not released, so the list and
        // the result share that array.
        if (items.length == size)
            return items;
        Expr[] rslt = new Expr[size];
        System.arraycopy(items, 0, rslt, 0, size);
        release();
        return rslt;
    }

    // Operations

    /**
     * Moves the items at the given positions to the front, in that order; the others follow in
     * their old order. Example: [A, B, C] with {2, 0} gives [C, A, B].
     */
    final void reorder(int[] first) {
        // A snapshot lets items be overwritten in place, and each taken slot is nulled so the
        // second pass skips it. Positions in first must be distinct and below size.
        Expr[] old = new Expr[size];
        System.arraycopy(items, 0, old, 0, size);
        int n = 0;
        for (int i = 0; i < first.length; ++i) {
            items[n++] = old[first[i]];
            old[first[i]] = null;
        }
        for (int i = 0; i < old.length; ++i)
            if (old[i] != null)
                items[n++] = old[i];
    }

    final void compact() {
        int index = 0, removed = 0;
        // Slides each non-null item left by the number of nulls seen so far; for example [A, null,
        // B, null, C] becomes [A, B, C] with size 3 and the last two slots nulled.
        for (index = 0; index < this.size; ++index)
            if (items[index] == null)
                ++removed;
            else
                items[index - removed] = items[index];
        for (index = this.size - removed; index < this.size; ++index)
            items[index] = null;
        this.size -= removed;
    }

    final void removeAt(int i) {
        --this.size;
        if (i < this.size)
            System.arraycopy(items, i + 1, items, i, this.size - i);
        items[this.size] = null;
    }

    final void remove(Expr e) {
        if (e == null)
            return;
        for (int i = 0; i < this.size; ++i) {
            if (items[i] == e) {
                --this.size;
                if (i < this.size)
                    System.arraycopy(items, i + 1, items, i, this.size - i);
                items[this.size] = null;
            }
        }
    }

    final void removeIndices(int[] indices) {
        int index, removed;

        // To disconnect the items
        for (index = 0, removed = indices.length; index < removed; ++index)
            items[indices[index]] = null;
        this.size -= removed;

        // Switch them around
        for (index = removed = 0; index < this.size; ++index) {
            items[index] = items[index + removed];
            if (items[index] == null) {
                ++removed;
                --index;
            }
        }

        // To clear old references due to compaction
        for (index = 0; index < indices.length; ++index)
            items[this.size + index] = null;
    }

    final void makeRoom(int atPosition, int howMuch) {
        Expr[] newItems;

        if (this.size + howMuch <= items.length)
            newItems = items;
        else {
            // New capacity is twice the size plus the growth, so size 10 plus 1 gives 21. Only the
            // prefix before the hole is copied here; the tail is moved below.
            newItems = new Expr[(this.size * 2) + howMuch];
            if (atPosition > 0)
                System.arraycopy(items, 0, newItems, 0, atPosition);
        }

        // Open up a hole
        int count = this.size - atPosition;
        // When the list grows in place, the hole still holds old references until the caller fills
        // it; insert and addAll write every slot of it.
        if (howMuch != 0 && count > 0)
            System.arraycopy(items, atPosition, newItems,
                atPosition + howMuch, count);
        if (howMuch < 0)
            for (int i = this.size + howMuch; i < this.size; ++i)
                items[i] = null;

        // Update
        this.size += howMuch;
        if (items != newItems)
            items = newItems;
    }

    final void insert(int atPosition, Expr e) {
        makeRoom(atPosition, 1);
        items[atPosition] = e;
    }

    final void addAll(Expr[] e) {
        int index = this.size;
        makeRoom(this.size, e.length);
        for (int i = 0; i < e.length; ++i)
            items[index + i] = e[i];
    }

    final void addAll(ExprList e) {
        int index = this.size;
        makeRoom(this.size, e.size);
        for (int i = 0; i < e.size; ++i)
            items[index + i] = e.items[i];
    }

    final void clear() {
        for (int i = 0; i < this.size; ++i)
            items[i] = null;
        this.size = 0;
    }

    final void add(Expr e) {
        if (this.size == items.length) {
            // Doubles capacity; every constructor gives at least one slot, so doubling a full list
            // gains room.
            Expr[] temp = new Expr[this.size * 2];
            System.arraycopy(items, 0, temp, 0, this.size);
            items = temp;
        }
        items[this.size++] = e;
    }

    // Factory methods

    static final Query[] toQueryArray(ExprList items) {
        if (items != null)
            return items.toQueryArray();
        return null;
    }

    static final Expr[] toExprArray(ExprList items) {
        if (items != null)
            return items.toExprArray();
        return null;
    }

    static final ExprList wrap(Expr[] items) {
        ExprList list = acquire();
        list.addAll(items);
        return list;
    }

    static final ExprList acquire() {
        // The unlocked read only skips the lock when the pool looks empty; the head is read again
        // under the lock before it is taken.
        ExprList rslt = pool;
        if (rslt != null) {
            synchronized (POOL_LOCK) {
                rslt = pool;
                if (rslt != null) {
                    pool = pool.next;
                    rslt.next = null;
                }
            }
        }
        if (rslt == null)
            rslt = new ExprList();
        return rslt;
    }

    ExprList(Expr[] items) {
        // An empty array is replaced by one spare slot so that add can double it; otherwise the
        // caller's array becomes the list's storage.
        if (items.length == 0)
            this.items = new Expr[1];
        else
            this.items = items;
        this.size = items.length;
    }

    ExprList(Expr e1, Expr e2, Expr e3) {
        items = new Expr[3];
        items[0] = e1; items[1] = e2; items[2] = e3;
        this.size = 3;
    }

    ExprList(Expr e1, Expr e2) {
        items = new Expr[2];
        items[0] = e1; items[1] = e2;
        this.size = 2;
    }

    ExprList(Expr e1) {
        items = new Expr[1];
        items[0] = e1;
        this.size = 1;
    }

    ExprList() {
        items = new Expr[POOL_SIZE];
        this.size = 0;
    }
}

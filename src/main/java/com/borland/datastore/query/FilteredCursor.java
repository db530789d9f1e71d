/*
 * Walks the cross product of two cursors and keeps only the pairs for which the condition
 * evaluates true; a null condition keeps every pair.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.dx.dataset.Variant;

class FilteredCursor extends SqlCrossProductCursor implements ValueProvider {
    EvalContext context;
    Ast condition;

    public Variant getAggValue(int agg) {
        QueryError.throwInternalError();
        return null;  // make compiler happy
    }

    public Variant getValue(ColumnVar column) {
        return getValue(column.offset);
    }

    protected boolean compute() {
        if (condition != null) {
            // Points the context at this cursor, so column references in the condition read the
            // current pair through getValue.
            context.setFrame((ValueProvider) this);
            condition.evaluate(context);
            return context.current.getBoolean();
        }
        return true;
    }

    public boolean next() {
        for (;;) {
            if (!super.next())
                return false;
            if (compute())
                return true;
        }
    }

    public boolean first() {
        if (!super.first())
            return false;
        // If the first pair fails the condition, the cursor moves on with next.
        return compute() ? true : next();
    }

    FilteredCursor(EvalContext context, Cursor left, Cursor right, Ast condition) {
        super(new Cursor[] { left, right });
        this.condition = condition;
        this.context = context;
    }
}

package com.borland.datastore.query;

import java.util.Hashtable;

/**
 * Holds the state used while planning and compiling an expression tree:
 * a stack of type slots for the compiler and a stack of queries, each
 * with a pair of entry tables for the planner.
 */
/* package */ class CompileContext {
  /**
   * Both arrays double when full. Each query slot owns two entry tables, so the frame array is
   * twice the query stack.
   */
  private static final int INITIAL_SLOTS = 16;
  private static final int INITIAL_FRAMES = 4;

  boolean enabled;

  /**
   * Highest nesting level of the column references seen.
   */
  private int depth;

  private int counter;

  /**
   * Top of the type slot stack.
   */
  private int slotTop;

  private TypeInfo slots[];

  /**
   * The current top of slots
   */
  TypeInfo current;

  /**
   * The pool of table objects.
   */
  private TableObjList pool;

  DataStoreModel model;

  /**
   * Top of the query stack.
   */
  private int stackTop;

  private Query stackItems[];

  private int frameTop;

  /**
   * A pair of entry tables for each query stack slot.
   */
  private EntryTable frameSlots[];

  ExprBuilder session;

  EntryTable left;

  EntryTable right;

  final boolean isNested() {
    return depth >= 1;
  }

  /**
   * Records a column reference seen during planning.
   */
  final void track(ColumnExpr expr) {
    // Depth only ever rises here. pop is what lowers it again.
    if (expr.level > depth)
      depth = expr.level;

    // Inside an aggregate, the column binds to the aggregate. Otherwise it is registered with its
    // table, and it is marked as an outer reference when that table does not own the current left
    // entries. With no scope open (the planner compiling its IN for an OR), it was registered when
    // its query compiled.
    if (frame != null) {
      frame.bindColumn(expr);
    }
    else if (right != null) {
      expr.correspondingTableExpr.propagateType(expr);
      if (left != null && left.tableExpr != expr.correspondingTableExpr) {
        left.tableExpr.visitColumn(expr);
      }
    }
  }

  final void releaseFrame() {
    // This requires an active frame set by setFrame.
    frame.tableRef.reportError(frame);
    frame = null;
  }

  private AggregateExpr frame;

  final void setFrame(AggregateExpr expr) {
    // Only one aggregate frame may be open at a time, so nesting raises an error.
    if (frame != null) {
      QueryError.throwColumnNotInRightRef(expr.getPosition(), expr.aggregateOp);
    }
    frame = expr;
  }

  /**
   * Each pop must match the scoping of its push. Nested scopes return to the parent pointers,
   * while -9 and -7 reload the pair below from frameSlots and merge this query's entries or
   * descriptor into it.
   */
  final void pop(Query q, int scoping) {
    // set the element for GC
    stackItems[--stackTop] = null;
    EntryTable tempLeft = left, tempRight = right;
    ColumnSet t = null;

    int tempDepth = depth;

    switch (scoping) {
      default:
        frameTop -= 2;
        left = left.parent;
        right = right.parent;
        --tempDepth;
        // Depth becomes the larger of the outer depth saved at push and this depth minus one.
        depth = (right != null) ? right.count : 0;
        if (tempDepth > depth)
          depth = tempDepth;
        break;

      case -9:
      case -7:
        frameTop -= 2;
        if (frameTop > 0) {
          // frameTop drops two more and the post-increments restore it, e.g. 4 becomes 2, then 0,
          // reads slots 0 and 1, and ends at 2.
          frameTop -= 2;
          left = frameSlots[frameTop++];
          right = frameSlots[frameTop++];
          if (!q.isSubquery()) {
            // The popped pair lets go of the descriptor's nodes before the outer pair links them.
            tempLeft.reset(null, false);
            tempRight.reset(null, false);
            t = q.getDescriptor();
            left.addEntry(t, true);
            right.addAll(t.columns, true);
          }
          else {
            left.transferFrom(tempLeft, false);
            right.transferFrom(tempRight, true);
          }
        }
        else {
          left = null;
          right = null;
        }
        // Scoping -9 leaves depth as it was, matching push, which does not reset it.
        if (scoping != -9) {
          depth = (right != null) ? right.count : 0;
        }
    }

    // The popped pair is cleared so it can be reused by the next push.
    tempLeft.reset(null, false);
    tempRight.reset(null, false);
  }

  final void push(Query q, int scoping) {
    // Growing also enlarges frameSlots, which always holds twice as many entries as stackItems.
    if (stackItems.length <= stackTop) {
      growStack();
    }
    stackItems[stackTop++] = q;

    // save the current set of left and right tables
    EntryTable tempLeft = left;
    EntryTable tempRight = right;

    left = frameSlots[frameTop++];
    right = frameSlots[frameTop++];

    left.reset(q, false);
    right.reset(q, false);

    if (tempLeft != null) {
      // The outer depth is saved in the outer right table for pop to restore.
      tempRight.count = depth;

      // -7 starts an isolated scope with no parents, -9 shares the outer scope's parents, and any
      // other value nests under the outer pair.
      switch (scoping) {
        case -7:
          left.parent = null;
          right.parent = null;
          break;
        default:
        	left.parent = tempLeft;
        	right.parent = tempRight;
        	break;
        case -9:
          left.parent = tempLeft.parent;
          right.parent = tempRight.parent;
          break;
      }
    }
    else {
      left.parent = null;
      right.parent = null;
    }

    if (scoping != -9)
      depth = 0;
  }

  final int nextCounter() {
    return ++counter;
  }

  final int swapCounter(int newCounter) {
    int old = counter;
    counter = newCounter;
    return old;
  }

  final boolean hasStackedItems() {
    return stackTop > 1;
  }

  final TableObj createTable(int position, InternedString name, InternedString correlationName) {
    // After reset the counter starts at -1, so the first table gets id 0.
    return model.openTable(this, position, name, correlationName, ++counter);
  }

  State state;

  private final void growStack() {
    // For example, 4 queries grow to 8 with 16 frame slots. frameId starts at the last old index,
    // so the new pairs fill indexes 8 through 15.
    int newStackSize = stackItems.length + stackItems.length;
    int newFrameSize = newStackSize + newStackSize;
    Query newStackItems[] = new Query[newStackSize];
    System.arraycopy(stackItems, 0, newStackItems, 0, stackItems.length);

    EntryTable newFrameSlots[] = new EntryTable[newFrameSize];
    System.arraycopy(frameSlots, 0, newFrameSlots, 0, frameSlots.length);

    // allocate the new slots
    int frameId = frameSlots.length - 1;
    for (int i = stackItems.length; i < newStackSize; ++i) {
      frameId = fillFrames(newFrameSlots, frameId);
    }

    stackItems = newStackItems;
    frameSlots = newFrameSlots;
  }

  private final void growSlots() {
    int newSize = slots.length + slots.length;
    TypeInfo newSlots[] = new TypeInfo[newSize];
    System.arraycopy(slots, 0, newSlots, 0, slots.length);
    for (int i = slots.length; i < newSize; ++i) {
      newSlots[i] = new TypeInfo();
    }
    slots = newSlots;
  }

  private long startMillis;

  final long currentTime() {
    // The time is cached on first use, so all calls in one compile see the same value. Zero means
    // unset, and reset clears it.
    if (startMillis == 0) {
      startMillis = System.currentTimeMillis();
    }
    return startMillis;
  }

  final boolean matchThree(int typeA, int typeB, int typeC) {
    // The three slots are checked from oldest to current.
    return slots[slotTop - 2].matchesTypeCode(typeA) &&
        slots[slotTop - 1].matchesTypeCode(typeB) &&
        current.matchesTypeCode(typeC);
  }

  final boolean matchTwo(int typeA, int typeB) {
    return slots[slotTop - 1].matchesTypeCode(typeA) &&
        current.matchesTypeCode(typeB);
  }

  final boolean matchOne(int typeA) {
    return current.matchesTypeCode(typeA);
  }

  final TypeInfo slotAt(int zeroBasedIndex) {
  	// Index 0 is current and 1 the slot below it.
  	return slots[slotTop - zeroBasedIndex];
  }

  final void popSlots(int n) {
    this.slotTop -= n;
    current = slots[slotTop];
  }

  final CompileContext pushSlot() {
    ++slotTop;
    // The stack grows once the top reaches the length, so slots[slotTop] is always a valid index.
    if (slotTop == slots.length) {
      growSlots();
    }
    current = slots[slotTop];
    return this;
  }

  // clear the table pool and reset all counters and stacks
  final void reset() {
    left = null;
    right = null;
    pool.clear();
    counter = -1;
    slotTop = 0;
    stackTop = 0;
    frameTop = 0;
    startMillis = 0;
    depth = 0;
    aborted = false;
    finished = false;
    frame = null;
    current = slots[0];
  }

  boolean finished;
  boolean aborted;
  EvalContext context;

  private Hashtable resultMap;

  final Hashtable getResultMap() {
    // The same table is returned cleared on each call, so an earlier result map is emptied too.
    if (resultMap == null)
      resultMap = new Hashtable();
    else
      resultMap.clear();
    return resultMap;
  }

  private final void allocateStacks(int size) {
    stackItems = new Query[size];
    frameSlots = new EntryTable[size + size];
    int frameId = -1;
    for (int i = 0; i < size; ++i) {
      frameId = fillFrames(frameSlots, frameId);
    }
  }

  private final int fillFrames(EntryTable frames[], int id) {
    // The left and right tables of one query slot are created together. The index of the last slot
    // filled is returned.
    frames[++id] = new EntryTable(4, 3);
    frames[++id] = new EntryTable(32, 31);
    return id;
  }

  private final void allocateSlots(int size) {
    slots = new TypeInfo[size];
    for (int i = 0; i < size; ++i) {
      slots[i] = new TypeInfo();
    }
    current = slots[0];
  }

  CompileContext(ExprBuilder sessionObj) {
    session = sessionObj;
    pool = new TableObjList(8);
    allocateSlots(INITIAL_SLOTS);
    allocateStacks(INITIAL_FRAMES);
  }

  final void setEnabled(boolean flag) {
    enabled = flag;
  }

  static final int UNSET = -1;
}

package com.borland.datastore;

/* a chain of owners sharing one stream; each node links to the next one */
class LockChain extends ListenerInfo {
  private SaveContext owner;
  private LockChain parent;

  /**
   * Joins the given owner to this chain after pruning closed members.
   * Throws if a member and the new owner both deny shared access.
   * @param context     The owner to join with.
   * @returns the chain to use from now on
   */
  ListenerInfo join(SaveContext context, CacheEntry event) {
    // Closed owners are pruned first, so they neither conflict with the new owner nor stay in the
    // chain.
    LockChain parent = pruneClosed(this);
    // A new node is built only when the chain has more than one member, or its single member does
    // not own the event's mode. Otherwise the context itself is returned.
    if (parent != null && (parent.parent != null
                           || !event.ownedBy(parent.owner, event.mode))) {
      for (LockChain mh = parent; mh != null; mh = mh.parent) {
        if (mh.owner == context) return parent; // already joined
        // Opening twice fails only when both the member and the new owner deny access.
        if (!mh.allowsAccess(event) && !context.allowsAccess(event))
          DataStoreException.throwStreamOpenTwice();
      }
      // The new owner becomes the head, with the pruned chain as its parent.
      LockChain group = new LockChain(context);
      group.parent = parent;
      return group;
    } else return context;
  }

  /**
   * Returns true if any member of the chain has write access.
   */
  boolean hasWriteAccess() {
    if (owner.hasWriteAccess()) return true;
    if (parent != null) return parent.hasWriteAccess();
    else return false;
  }

  private final LockChain pruneClosed(LockChain base) {
    if (base != null) {
      // Recursion depth equals the chain length.
      base.parent = base.pruneClosed(base.parent);
      if (!base.owner.isOpen()) return base.parent;
    }
    return base;
  }
  boolean allowsAccess(CacheEntry event) {
    return owner.allowsAccess(event);
  }
  /**
   * Does nothing for a chain.
   */
  final void release(CacheEntry event) {
  }

  boolean isAllowed(CacheEntry event) {
    if (!owner.isAllowed(event)) return false;
    if (parent != null) return parent.isAllowed(event);
    else return true;
  }
  boolean hasPendingAccess() {
    if (owner.hasPendingAccess()) return true;
    if (parent != null) return parent.hasPendingAccess();
    else return false;
  }
  boolean matchesOwnerId(final int id) {
    if (id == owner.id) return true;
    if (parent != null) return parent.matchesOwnerId(id);
    else return false;
  }
  /**
   * Ends transactions active on all chain members.
   */
  final void endAll() {
    owner.endAll();
    if (parent != null) parent.endAll();
  }
  boolean acceptsAll(final CacheEntry event) {
    if (!owner.acceptsAll(event)) return false;
    if (parent != null) return parent.acceptsAll(event);
    else return true;
  }
  boolean acceptsFor(SaveContext context, CacheEntry event) {
    LockChain node = findNode(context);
    if (node != null) {
      boolean result = true;
      // Every member is asked, even after one refuses. The result is true only if all accept.
      for (LockChain mh = this; mh != null; mh = mh.parent)
        if (!mh.owner.acceptsFor(context, event)) result = false;
      return result;
    }
    return false;
  }
  private final LockChain findNode(SaveContext context) {
    for (LockChain mh = this; mh != null; mh = mh.parent)
      if (mh.owner == context) return mh;
    return null;
  }
  boolean accepts(int mode) {
    return owner.accepts(mode);
  }
  boolean isOpen() {
    if (owner.isOpen()) return true;
    else if (parent != null && parent.isOpen()) return parent.isOpen();
    else return false;
  }

  LockChain(SaveContext context) {
    this.owner = context;
  }
}

/*
 * A CacheOwner whose hooks all give fixed, permissive answers: it never blocks or skips an entry,
 * allows notify, persist, accept, save and commit, reports itself not open, and does nothing on
 * reset, events or clearing. The static describe method builds diagnostic text for a CacheEntry.
 */
package com.borland.datastore;

public class FakeOwner extends CacheOwner {
  static final boolean isAlwaysTrue() {return true;}

  void onReset() {}

  boolean isBlocked(int status) {return false;}
  boolean shouldSkip(CacheEntry event) { return false; }
  boolean canNotify(CacheEntry event) { return true; }
  boolean canPersist(SaveContext ctx, CacheEntry event) { return true; }
  boolean canAccept(CacheEntry event) { return true; }
  void onCacheEvent(CacheEntry event) {}
  String describeOwner() { return null; }
  boolean isOpen() { return false; }
  boolean canOwnerSave(CacheEntry event) {return true; }
  boolean canCommit(CacheEntry event) { return true; }
  void clearEvent(CacheEntry event) {}

  static final String describe(CacheEntry rre) {
    final int flags = rre.listenerFlags;
    final int cacheFlags = rre.cacheFlags;
    CacheEntry nextLog = rre.nextLog;
    ListenerInfo listener = rre.cacheListener;
    CacheOwner owner = rre.owner;
    String desc = "\n";
    if(listener != null) {
      desc += " listenerName:  " + listener.name;
      if(listener instanceof StreamListenerInfo) {
        final int streamTypeCode = ((StreamListenerInfo)listener).streamType;
        desc += " streamType:  " + Integer.toHexString(streamTypeCode);
      }
    }
    // desc starts as a single newline, so a length above one means listener details were added and
    // need their own line.
    if(desc.length() > 1) desc += "\n";
    desc += "bn:  " + rre.blockNumber+
               " listenerFlags:  " + Integer.toHexString(flags) +
               " cacheFlags:  " + Integer.toHexString(cacheFlags) +
               " nextLog:  " + nextLog +
            "\ncacheListener:  " + rre.cacheListener +
            " owner:  " + owner;
    // The owner's save check is wrapped so that a throwing or null owner is reported in the text
    // instead of aborting the description.
    try {
      desc += " ownerCanSave:  " + owner.canOwnerSave(rre);
    } catch(Throwable th) {
      desc += " ownerCanSave FAILED:  " + th.getMessage();
    }
    BlockLog.dump("dump:", rre.data, 0, rre.data.length);
    return desc;
  }
}

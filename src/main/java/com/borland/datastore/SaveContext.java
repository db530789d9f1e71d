package com.borland.datastore;

/**
 * The save context of one page owner.
 */
class SaveContext extends ListenerInfo {
  int id;

  SaveContext(String name, int id) {
    // name is the inherited ListenerInfo field; ReadOnlyPool passes the store's file name.
    this.name = name;
    this.id = id;
  }
}

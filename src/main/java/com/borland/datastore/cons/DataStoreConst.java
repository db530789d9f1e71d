/*
 * Groups constants shared by the datastore code: time-handling modes, transaction note codes,
 * probe timing, log anchor blocks, cache sizes, secondary index names, connection kinds and the
 * file extension. Values within each group are distinct.
 */
package com.borland.datastore.cons;

/**
 * A String/int/etc constant field aggregator interface.
 */
public interface DataStoreConst {
   int LOCAL_TIME = 3;
   int RAW_UTC = 2;
   int ADJUST_FOR_TIMEZONE = 1;

   int READONLYTX_SAVE_LOG_COUNT = 1;

   int NOTE_RESTART                 = 4;
   int NOTE_ROLLBACKED              = 3;
   int NOTE_ROLLBACKING             = 2;
   int NOTE_COMMITING               = 1;

   int PROB_INTERVAL = 500;
   int MAX_PULSE_PROBES = 15;

   // anchors number
   int B_LOG_ANCHOR_BLOCK = 5;
   int A_LOG_ANCHOR_BLOCK = 4;

   // cache
   int GROW_CACHE_SIZE = 128;
   /**
    * The default of 512 is above the minimum of 48, and the cache grows in steps of 128.
    */
   int DEFAULT_CACHE_SIZE = 512;
   int MIN_CACHE_SIZE = 48;

   int TABLE_KEY_COUNT = 1;
   String SECOND_INDEX_ORDER = "_OrDeR#_";
   String SECOND_INDEX_ORDINAL = "_OrDiNaL#_";

   int CON_XA = 4;
   int CON_OPENER = 3;
   int CON_DELETER = 2;
   int CON_CHECKPOINTER = 1;
   int CON_USER = 0;

   String EXTENSION = ".jds";
}

package com.borland.datastore.query;

/**
 * Marks the SQL dialect the lexer and parser follow; the engine passes null for its own dialect.
 */
class SqlDialect {
}

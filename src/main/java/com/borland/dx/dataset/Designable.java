package com.borland.dx.dataset;

/**
 * Marks a bean that can be set up in a visual designer.
 */
public interface Designable {
}

package com.borland.datastore.query;

/**
 * Description of the parameters of a statement: per parameter its type, mode, precision, scale
 * and Java class name.
 */
public class PData {
  public byte[] types;
  public byte[] modes;
  public int[] precision;
  public int[] scales;
  public String[] objectTypenames;

  /**
   * All five arrays have length n and are indexed by parameter from 0. objectTypenames entries
   * start as null.
   */
  public PData(int n) {
    types = new byte[n];
    modes = new byte[n];
    precision = new int[n];
    scales = new int[n];
    objectTypenames = new String[n];
  }
}

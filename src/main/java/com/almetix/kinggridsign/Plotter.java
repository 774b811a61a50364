/*
 * Receives points one at a time, with a pen-down flag.
 */
package com.almetix.kinggridsign;

public interface Plotter
{
  void plot(Point point, boolean penDown);
}

/*
 * Holds plain mutable fields that callers in this package update directly; the class has no
 * behavior of its own.
 */
package com.lanritec.jsr199;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;

/**
 * Read statistics of a file manager over its compiles: the time spent finding class files and
 * answering package queries, the number of compiles and the first file compiled.
 */
class CompilerReadStats
{
  CpuTimer findClassTimer;
  CpuTimer isPackageTimer;
  int numCompilations;
  String firstFileName;
}

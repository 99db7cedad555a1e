package com.library.zts;

/**
 * Heap figures for log lines.
 */
public class ZTSMemory {
	/** Heap in use by the VM, in KB. */
	public static long usedMemory() {
		Runtime r = Runtime.getRuntime();
		return (r.totalMemory() - r.freeMemory()) / 1024;
	}
}

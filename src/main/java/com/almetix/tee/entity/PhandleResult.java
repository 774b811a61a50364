/*
 * Pairs a TEE call's success flag with the long handle it produced; both are fixed at
 * construction.
 */
package com.almetix.tee.entity;

/**
 * TEE 调用结果: 句柄
 */
public class PhandleResult {
	private final boolean sarOk;
	private final long handle;

	public PhandleResult(boolean sarOk, long handle) {
		this.sarOk = sarOk;
		this.handle = handle;
	}

	public boolean isSAROK() {
		return sarOk;
	}

	public long getHandle() {
		return handle;
	}
}

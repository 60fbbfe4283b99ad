package com.torneno.kougar.mapper.returns;

import java.util.Arrays;

/**
 * The changes of one engine transaction, as a tracked-changes result reports them.
 */
public class KTxnMetadata {

	private KTxnOp[] ops;

	public KTxnMetadata() {}

	public KTxnOp[] getOps() {
		return ops;
	}

	public void setOps(KTxnOp[] ops) {
		this.ops = ops;
	}

	@Override
	public String toString() {
		return "KTxnMetadata [ops=" + Arrays.toString(ops) + "]";
	}
}

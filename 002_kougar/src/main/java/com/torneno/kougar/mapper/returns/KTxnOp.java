/*
 * Holds one transaction operation as a plain bean: an UPSERT or DELETE type paired with an array
 * of KTypedRef values.
 */
package com.torneno.kougar.mapper.returns;

import java.util.Arrays;
import java.util.Objects;

public class KTxnOp {

	public static enum KTxnOpType {
		UPSERT, DELETE
	};

	private KTxnOpType op;
	private KTypedRef[] refs;

	public KTxnOp() {}

	/**
	 * Rejects a null op or null refs with NullPointerException, while the setters and the
	 * no-argument constructor allow null.
	 */
	public KTxnOp(KTxnOpType op, KTypedRef[] refs) {
		this();
		this.op = Objects.requireNonNull(op);
		this.refs = Objects.requireNonNull(refs);
	}

	public KTxnOpType getOp() {
		return op;
	}

	public void setOp(KTxnOpType op) {
		this.op = op;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller are visible here.
	 */
	public KTypedRef[] getRefs() {
		return refs;
	}

	public void setRefs(KTypedRef[] refs) {
		this.refs = refs;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("KTxnOp [op=");
		builder.append(op);
		builder.append(", refs=");
		builder.append(Arrays.toString(refs));
		builder.append("]");
		return builder.toString();
	}


}

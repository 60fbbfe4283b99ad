/*
 * Holds a fixed identity string given at construction, returned unchanged and possibly null.
 */
package com.torneno.services;

public class SimpleASLIdentity implements ASLIdentity {
	private String _identity = null;

	public SimpleASLIdentity(String identity_) {
		_identity = identity_;
	}
	
	public String getIdentity() {
		return _identity;
	}
}

package com.torneno.kougar.mapper.returns;

/**
 * A reference to an engine object: its type and its id.
 */
public class KTypedRef {

	private Long type;
	private Long id;

	public KTypedRef() {}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "KTypedRef [type=" + type + ", id=" + id + "]";
	}
}

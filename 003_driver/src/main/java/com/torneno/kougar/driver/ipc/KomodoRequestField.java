/*
 * Names each slot of the Object array sent as a request, mapping each to a fixed index 0 to 14
 * that matches declaration order; get reads that slot straight from a given message array.
 */
package com.torneno.kougar.driver.ipc;

/**
 * This is the list of fields in messages we transmit to komodo.
 */
public enum KomodoRequestField {

	IDX_KOMODO_API_TYPE(0),
	IDX_KOMODO_API_UPDATE(1),
	IDX_KOMODO_API_INAME(2),
	IDX_KOMODO_API_FN_NAME(3),
	IDX_KOMODO_API_PARAMS(4),
	IDX_KOMODO_API_CREDENTIALS(5),
	IDX_KOMODO_API_LOCALE_ID(6),
	IDX_KOMODO_API_TIMEZONE_ID(7),
	IDX_KOMODO_API_TIMESTAMP_INTEGER(8),
	IDX_KOMODO_API_TIMESTAMP_DOUBLE(9),
	IDX_KOMODO_API_RANDOM_SEED(10),
	IDX_KOMODO_API_TID(11),
	IDX_KOMODO_API_TT(12),
	IDX_KOMODO_ENGINE_ID(13),
	IDX_KOMODO_SHARD_ID(14);
	
	public int getIndex() {
		return index;
	}

	/**
	 * Does no length check: an array shorter than index + 1 throws ArrayIndexOutOfBoundsException.
	 */
	public Object get(Object[] msg) {
		return msg[index];
	}

    private KomodoRequestField(int index) {
        this.index = index;
    }
    
    private final int index;
}

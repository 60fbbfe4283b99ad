/*
 * Names each slot of the Object array received as a response, at indexes 0 to 11; get returns the
 * raw Object and leaves any cast to the caller.
 */
package com.torneno.kougar.driver.ipc;

/**
 * This is the list of fields in the response to a message we send to komodo.
 */
public enum KomodoResponseField {
    IDX_KOMODO_API_RESULT_VALUE(0),
    IDX_KOMODO_API_RESULT_UPDATED(1),
    IDX_KOMODO_API_RESULT_TID(2),
    IDX_KOMODO_API_RESULT_FIRST_TX_TIMESTAMP_INTEGER(3),
    IDX_KOMODO_API_RESULT_DURATION(4),
    IDX_KOMODO_API_RESULT_DIFF_USED(5),
    IDX_KOMODO_API_RESULT_TOTAL_USED(6),
    IDX_KOMODO_API_RESULT_DIFF_ALLOCATED(7),
    IDX_KOMODO_API_RESULT_TOTAL_ALLOCATED(8),
    IDX_KOMODO_API_RESULT_CHANGELOG(9),
    IDX_KOMODO_API_RESULT_RETRY_CODE(10),
    IDX_KOMODO_API_RESULT_RETRY_DATA(11);

    public int getIndex() {
        return index;
    }

    /**
     * Indexes follow declaration order, so for every constant ordinal() equals getIndex(); a short
     * array throws ArrayIndexOutOfBoundsException.
     */
    public Object get(Object[] msg) {
        return msg[index];
    }

    private KomodoResponseField(int index) {
        this.index = index;
    }

    private final int index;
}

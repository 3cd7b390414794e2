/*
 * Lists the kinds of database operation a request can name.
 */
package net.veldevio.iv.db.enums;

public enum CRUDOperations {
    INSERT,
    UPDATE,
    UPDATE_ALL,
    DELETE,
    GET,
    GET_ALL;

    /**
     * Matches the exact, case-sensitive constant name; an unknown name throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static CRUDOperations getOperation(String operation){
        return CRUDOperations.valueOf(operation);
    }
}

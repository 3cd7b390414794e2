/*
 * Paging bounds for a query: an offset and a limit.
 */
package net.veldevio.iv.mfa.dto;

public class DBFilter {

    /**
     * Boxed Integers, so each stays null when unset, letting a caller tell an absent value from
     * zero.
     */
    private Integer offset;
    private Integer limit;

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    @Override
    public String toString() {
        return "DBFilter{" +
                "offset=" + offset +
                ", limit=" + limit +
                '}';
    }
}

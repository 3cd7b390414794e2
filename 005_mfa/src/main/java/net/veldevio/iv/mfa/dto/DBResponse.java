/*
 * Carries a query result: an error text, the data of any type and a total count.
 */
package net.veldevio.iv.mfa.dto;

public class DBResponse<T> {

    /**
     * Null unless an error text is set.
     */
    private String error;
    private T dataObject;
    /**
     * A primitive long, so it reads 0 until set and cannot show an unknown count.
     */
    private long totalCount;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public T getDataObject() {
        return dataObject;
    }

    public void setDataObject(T dataObject) {
        this.dataObject = dataObject;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public String toString() {
        return "DBResponse{" +
                "error='" + error + '\'' +
                ", dataObject=" + dataObject +
                ", totalCount=" + totalCount +
                '}';
    }
}

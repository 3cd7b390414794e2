/*
 * Carries one database operation request: a CRUD operation name, an optional data object of type
 * DO, a single lookup key and value, a DBFilter and an untyped filter map. It only holds these
 * values and performs no checks on them. How they are combined is decided by the code that reads
 * the request.
 */
package net.veldevio.iv.mfa.dto;

import java.util.Map;

public class DBRequest<DO> {

    private String crudOperation;
    private DO dataObject;
    private String findByKey;
    private String findByValue;
    private DBFilter dbFilter;
    /**
     * This is a raw Map, so its keys and values are unchecked. It is also the one field that
     * toString leaves out.
     */
    private Map filerMap;

    public Map getFilerMap() {
        return filerMap;
    }

    public void setFilerMap(Map filerMap) {
        this.filerMap = filerMap;
    }

    public String getCrudOperation() {
        return crudOperation;
    }

    public void setCrudOperation(String crudOperation) {
        this.crudOperation = crudOperation;
    }

    public DO getDataObject() {
        return dataObject;
    }

    public void setDataObject(DO dataObject) {
        this.dataObject = dataObject;
    }

    public String getFindByKey() {
        return findByKey;
    }

    public void setFindByKey(String findByKey) {
        this.findByKey = findByKey;
    }

    public String getFindByValue() {
        return findByValue;
    }

    public void setFindByValue(String findByValue) {
        this.findByValue = findByValue;
    }

    public DBFilter getDbFilter() {
        return dbFilter;
    }

    public void setDbFilter(DBFilter dbFilter) {
        this.dbFilter = dbFilter;
    }

    @Override
    public String toString() {
        return "DBRequest{" +
                "crudOperation='" + crudOperation + '\'' +
                ", dataObject=" + dataObject +
                ", findByKey='" + findByKey + '\'' +
                ", findByValue='" + findByValue + '\'' +
                ", dbFilter=" + dbFilter +
                '}';
    }
}

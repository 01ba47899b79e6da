// Stand-in for the platform's cached data set: a data set kept in memory under its cache id.
package kd.bos.algo;

public class CachedDataSet {

    private final String cacheId;

    private final DataSet dataSet;

    CachedDataSet(String cacheId, DataSet dataSet) {
        this.cacheId = cacheId;
        this.dataSet = dataSet;
    }

    public String getCacheId() {
        return cacheId;
    }

    public DataSet toDataSet(Algo algo, boolean closeOnFinish) {
        return dataSet.copy();
    }
}

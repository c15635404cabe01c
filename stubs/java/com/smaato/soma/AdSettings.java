// Stand-in for the Smaato ad placement settings: nothing reads them since no ad is fetched.
package com.smaato.soma;

public final class AdSettings {

    public void setPublisherId(long publisherId) {
    }

    public void setAdspaceId(long adspaceId) {
    }

    public void setAdDimension(AdDimension dimension) {
    }
}

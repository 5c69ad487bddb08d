/*
 * A plain bean with two string properties, the API URI and its host name, carried as the content
 * of a discovery response.
 */
package vc.bjn.catalyst.data.config;

/**
 * Where the API that configures this site is.
 */
public class IceConfig {
    private String apiUri;
    private String apiHostName;

    public String getApiUri() {
        return apiUri;
    }

    public void setApiUri(String apiUri) {
        this.apiUri = apiUri;
    }

    public String getApiHostName() {
        return apiHostName;
    }

    public void setApiHostName(String apiHostName) {
        this.apiHostName = apiHostName;
    }
}

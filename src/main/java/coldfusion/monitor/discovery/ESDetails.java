/*
 * Plain mutable holder for an Elasticsearch host, port and dashboard URL, read and written only
 * through its getters and setters; nothing is checked when a value is set.
 */
package coldfusion.monitor.discovery;

/**
 *         Elasticsearch connection details. This contains :
 *          - ESHost
 *          - ESPort
 *          - PMT dashboard url
 */
public class ESDetails {
    private String elasticSearchHost;
    /**
     * Stays 0 until setElsaticSearchPort is called, just as the two strings stay null until set.
     */
    private int elsaticSearchPort;
    private String PMTDashboardUrl;

    public String getPMTDashboardUrl() {
        return PMTDashboardUrl;
    }

    public void setPMTDashboardUrl(String PMTDashboardUrl) {
        this.PMTDashboardUrl = PMTDashboardUrl;
    }

    public String getElasticSearchHost() {
        return elasticSearchHost;
    }

    public void setElasticSearchHost(String elasticSearchHost) {
        this.elasticSearchHost = elasticSearchHost;
    }

    public int getElsaticSearchPort() {
        return elsaticSearchPort;
    }

    public void setElsaticSearchPort(int elsaticSearchPort) {
        this.elsaticSearchPort = elsaticSearchPort;
    }
}

package coldfusion.monitor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The part of a data store search response the connector alert reads: the number of hits.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertResponse
{
    private Hits hits = new Hits();

    public Hits getHits()
    {
        return hits;
    }

    public void setHits(Hits hits)
    {
        this.hits = hits == null ? new Hits() : hits;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Hits
    {
        private int total;

        public int getTotal()
        {
            return total;
        }

        public void setTotal(int total)
        {
            this.total = total;
        }
    }
}

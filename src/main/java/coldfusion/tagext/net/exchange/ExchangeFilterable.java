package coldfusion.tagext.net.exchange;

import java.util.HashMap;

/**
 * An Exchange tag that takes cfexchangefilter children. Each child hands over its name and a
 * map of the attributes it was given ("value", "from", "to").
 */
public interface ExchangeFilterable {

    void addFilter(String attribName, HashMap values);
}

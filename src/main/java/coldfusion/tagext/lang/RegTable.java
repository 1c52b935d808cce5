/*
 * Turns registry map entries into a three-column query of name, type label and value. filter picks
 * entries from a map by kind and returns a sorted map whose values are the original Map.Entry
 * objects, which is the shape populate reads. Column names and count come from RegMetaData.
 */
package coldfusion.tagext.lang;

import coldfusion.sql.QueryTable;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class RegTable extends QueryTable {
	public RegTable() { }
	
	/**
	 * Populates the RegTable class with data
	 */
	public void populate( Map m ) {
		// we have to ensure that the row capacity has
		// the length of the map!
			
		meta = new RegMetaData();
		col_count = meta.getColumnCount();
		col_names = meta.getColumnLabels();
			
		// A null map gives a table with the columns but no rows.
		if ( m == null ) {
			row_count = 0;
			return;
		}
			
		ensureCapacity(m.size());
		Iterator iter = m.entrySet().iterator();
	
		Map.Entry entry;
		Object val;
		Map.Entry mval;
		String key;
		Object[] col_data;
		
		while( iter.hasNext() ) {
			entry = (Map.Entry)iter.next();
			key = (String)entry.getKey();
			// Each map value is itself a Map.Entry, as produced by filter, whose value is the node
			// or pair.
			mval = (Map.Entry)entry.getValue();
			val = mval.getValue();
		
			col_data = new Object[3];
			if ( val instanceof RegNode) {	
				col_data[1] = "KEY";
				col_data[2] = "";
			} else if ( val instanceof RegNode.Pair ) {
				RegNode.Pair p = (RegNode.Pair)val;
				// Only REG_DWORD is labelled DWORD; every other pair type is labelled STRING.
				if ( p.getType().equalsIgnoreCase("REG_DWORD") ) {
					col_data[1] = "DWORD";
				} else {
					col_data[1] = "STRING";
				}
				col_data[2] = p.getValue();
			}
		
			col_data[0] = key;
			addRow( col_data );
		}
	}

	/**
	 * Filters some types of results from the map
	 */
	public Map filter( Map m, String filter ) {
		// A TreeMap sorts the result by key, so the keys must be mutually comparable. Example:
		// filter "dword" on {a: REG_SZ pair, b: REG_DWORD pair, c: node} keeps only b.
		TreeMap filtered = new TreeMap();
		Iterator iter = m.entrySet().iterator();
		Map.Entry entry;
		Object val;
		RegNode.Pair p;
		while( iter.hasNext() ) {
			entry = (Map.Entry)iter.next();
			val = entry.getValue();
			if ( val instanceof RegNode.Pair ) {
				p = (RegNode.Pair)val;
				if ( (filter.equalsIgnoreCase("string") && p.getType().equalsIgnoreCase("REG_SZ")) || filter.equalsIgnoreCase("any") ) {
					filtered.put( entry.getKey(), entry);
				} else if ( (filter.equalsIgnoreCase("dword") && p.getType().equalsIgnoreCase("REG_DWORD")) || filter.equalsIgnoreCase("any") ) {
					filtered.put( entry.getKey(), entry);
				}
			} else if ( val instanceof RegNode ){
				// Subkeys are kept only for the key and any filters.
				if ( filter.equalsIgnoreCase("key") || filter.equalsIgnoreCase("any") ) {
					filtered.put( entry.getKey(), entry);
				}
			}
		}
		return filtered;
	}	
}

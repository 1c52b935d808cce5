/*
 * Builds and runs an SQL UPDATE for one table from form fields, reusing the table metadata,
 * connection and parameter binding inherited from InsertTag. retrieveDatabaseMetaData loads the
 * table's key columns into key_info and dbkeys. setColumnList needs those, and it splits the
 * chosen form fields into SET assignments (values) and WHERE conditions (keys), which setSql joins
 * into the statement. convertSqlType then binds the placeholders from FORM scope: non-key columns
 * first, then key columns in key_info order, which is the order of the SET and WHERE clauses.
 * key_info is walked many times with next(), and each pass ends with close() before the next pass
 * starts.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.DatabaseException;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTagPermission;

import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.StringTokenizer;

 /**
 * Implements &lt;cfupdate&gt; tag
 */
public class UpdateTag extends InsertTag {
	/** runtime permission required to access this tag */
	private static final GenericTagPermission tp =
		new GenericTagPermission("cfupdate");

    /**
     * Returns the cfupdate permission instead of the one InsertTag uses.
     */
    protected Permission getPermission() {
	    return tp;
    }
    
    /**
     * WHERE clause text such as "ID=? and REGION=?", built in setColumnList.
     */
    protected String keys;
    /**
     * Key column metadata; only its COLUMN_NAME column is read.
     */
    protected QueryTable key_info;
    
    /**
     * Comma-separated form field names to update; an empty string makes setColumnList use every
     * field from getFieldsEnum.
     */
    protected String formfieldsString = "";
    /**
     * Upper-cased key column names, each followed by a comma, e.g. "ID,REGION,"; the trailing
     * comma is what the parsing loop in validateAllPrimaryKeys stops on.
     */
    private String  dbkeys;

	private static final String debugDisplayName = "CFUPDATE";

	protected String getDebugDisplayName() {
		return debugDisplayName;
	}
    
        
    /**
     * @cfdocs.tagAttr name="formfields"
     */
	public void setFormfields(String value) { 
		// keep the default if no parameter is set
			if(value != null) formfieldsString = value;
    }

    /**
     * to make sure all primary key are present in form
     */
    private boolean validateAllPrimaryKeys() {
        // Returns true only if every database key is named in the form field list. Example: dbkeys
        // "ID,REGION," and formfields "name, id" give ",NAME,ID,", so REGION is not found and the
        // result is false.
        Enumeration keyTokens = new StringTokenizer(dbkeys, ",");
        StringBuffer buf = new StringBuffer();
        while(keyTokens.hasMoreElements())
            buf.append((String) keyTokens.nextElement() + ",");
        String tablekeyStr = buf.toString().toUpperCase();
        // The leading comma, with the comma after each entry, brackets every name, so ",ID,"
        // cannot match inside a longer name such as "USERID".
        StringBuffer fbuf = new StringBuffer(",");
        Enumeration fe = new StringTokenizer(formfieldsString.toUpperCase(), ",");
        while(fe.hasMoreElements())
            fbuf.append(((String) fe.nextElement()).trim() + ",");
        String formfieldList = fbuf.toString();
        String key;
        int pos;
        boolean pkStatus = false;
        // Takes one key per pass up to its comma; the comma after the last key ends the loop with
        // nothing left over.
        while((pos = tablekeyStr.indexOf(',')) != -1) {
            key = tablekeyStr.substring(0,pos);
            if (formfieldList.indexOf("," + key + ",") == -1)
                return false;
            pkStatus = true;
            tablekeyStr = tablekeyStr.substring(pos + 1);
        }
        // Still false when dbkeys held no key at all.
        return pkStatus;
    }
	
    protected void setColumnList() throws SQLException {
       
       // Each listed field is checked against the table; a name that is not a column is either
       // rejected outright or stripped from formfieldsString.
       if(formfieldsString != null && formfieldsString.length() > 0) {
            Enumeration fieldTokens = new StringTokenizer(formfieldsString,",");
            String field;

            // formfieldsString may be reassigned inside this loop, but the tokenizer keeps walking
            // the string it was built from.
            while(fieldTokens.hasMoreElements()) {
                field = (String) fieldTokens.nextElement();
                field = field.trim();
                // check if formfield column matches DB column
                if(!validateGivenFormfields(field)) {
                    // if invalid, check if its the the form variable name
                    if (invalidFieldNameCheck(field))
                        throw new InsertTag.InvalidColumnNameException(
                            this, field, table_name);
                    // form field does not match DB column or form param name
                    formfieldsString = stripInvalidStringFrFormfields(formfieldsString,field);
                }
            }
        } else { 
            // No formfields attribute, so every available field is a candidate column.
            formfieldsString = getFieldsEnum();
		}

        fields_enum = new StringTokenizer(formfieldsString, ",");
		String col_name;
        StringBuffer v = new StringBuffer();
        StringBuffer k = new StringBuffer();

        // Iterate through form fields
        while (fields_enum.hasMoreElements()) {
			col_name = (String) fields_enum.nextElement();
            col_name = col_name.trim();

			// Key columns go to the WHERE part and every other column to the SET part.
			if(isPrimaryKey(col_name)) {
                k.append(col_name);
                k.append("=? and ");
			} else {
                v.append(col_name);
                v.append("=?,");
            }
        }
        // Assemble the value and key part
        values = (v.length() == 0) ? "" :
			    v.substring(0,v.length()-1);
        // Drops the trailing ", " or " and " (5 characters): "NAME=?,AGE=?," becomes
        // "NAME=?,AGE=?" and "ID=? and " becomes "ID=?".
        keys   = (k.length() == 0) ? "" : 
                k.substring(0,k.length()-5);
        // No keys discovered ?
        // look for them among all form fields
        if(keys == null || keys.equalsIgnoreCase("")) {

            // None of the chosen fields was a key, so the keys are looked for among all fields,
            // and any found are appended to formfieldsString so they are bound later.
            String formfields      = getFieldsEnum();
            Enumeration key_fields_enum;
            
            while (key_info.next()) {
                key_fields_enum = new StringTokenizer(formfields, ",");
                while (key_fields_enum.hasMoreElements()) {
                    col_name = (String) key_fields_enum.nextElement();
                    col_name = col_name.trim();

                    if(col_name.equalsIgnoreCase(
                            key_info.getString("COLUMN_NAME"))) {
                        k.append(col_name);
				        k.append("=? and ");
                        // For each match, the column is also appended to formfieldsString, which
                        // validateAllPrimaryKeys and the fields_enum reset at the end of this
                        // method both read.
                        formfieldsString += "," + col_name;
                    }
                }
            }
            key_info.close();
        
            keys = (k.length() == 0) ? "" : 
                k.substring(0,k.length()-5);
        }
      
        // Check if we found any keys from the DB
        if(keys != null && !keys.equalsIgnoreCase("")) {
            // now check whether form fields are same as db primary keys  
            if(!validateAllPrimaryKeys())
                throw new IncompletePrimaryKeyException(this,
                    dbkeys, table_name);
            // keys are correct -> set them
            StringBuffer key2 = new StringBuffer();
            // keys is rebuilt in key_info row order rather than form order, because convertSqlType
            // binds the key parameters in that same row order.
            while (key_info.next()) {
                key2.append(key_info.getString("COLUMN_NAME") + "=? and ");
            }

            key_info.close();
            keys = (key2.length() == 0) ? "" : key2.substring(0, key2.length() - 5);
            // Rewinds the field list for convertSqlType, which walks fields_enum again.
            fields_enum = new StringTokenizer(formfieldsString, ",");

        } // no primary keys
        else {
            // An empty dbkeys means the table has no key; otherwise keys exist but none were among
            // the form fields.
            if(dbkeys.equalsIgnoreCase("")) // no primary keys in database
                throw new NoPrimaryKeyException(table_name);
            else // no primary key fields in form
                throw new MissingPrimaryKeyException(this,
                    dbkeys, table_name);
        }
	}

    protected void setSql() {
        
        // Example: qualifier empty, owner "dbo", table "emp" gives "update dbo.emp set
        // NAME=?,AGE=? where ID=?".
        impl.setSql("update " +
			((table_qualifier == null || table_qualifier.length() == 0) ? "" : table_qualifier + ".") +
			((table_owner == null || table_owner.length() == 0) ? "" : table_owner + ".") +
			table_name + " set " + values + " where " + keys);
    }

    private ResultSet getPrimaryKeys(final DatabaseMetaData meta)
            throws SQLException {
        // With no security manager the metadata call is made directly; otherwise it runs inside
        // doPrivileged.
        if(System.getSecurityManager() == null)
            return meta.getPrimaryKeys(this.table_qualifier,
                this.table_owner, this.table_name);
        // getPrimaryKeys declares only SQLException, so the wrapped exception is unwrapped and
        // rethrown as one.
        try { 
            return (ResultSet) AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return meta.getPrimaryKeys(table_qualifier,
                        table_owner, table_name);
                }
            });
        } catch(PrivilegedActionException ex) {
            // get the real exception
            throw (SQLException) ex.getException();
        }
    }

    private ResultSet getBestRowIdentifier(final DatabaseMetaData meta)
            throws SQLException {
        // Asks for the best row identifier with temporary scope and without nullable columns.
        if(System.getSecurityManager() == null)
            return meta.getBestRowIdentifier(this.table_qualifier,
                this.table_owner, this.table_name,
                DatabaseMetaData.bestRowTemporary, false);

        try { 
            return (ResultSet) AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return meta.getBestRowIdentifier(table_qualifier,
                        table_owner, table_name,
                        DatabaseMetaData.bestRowTemporary, false);
                }
            });
        } catch(PrivilegedActionException ex) {
            // get the real exception
            throw (SQLException) ex.getException();
        }
    }

    protected void retrieveDatabaseMetaData() throws SQLException {
        super.retrieveDatabaseMetaData();

		Connection con = null;
		ResultSet rset = null;

		try
		{
            // get Connection
			con = impl.getConnection();
	
			DatabaseMetaData meta = con.getMetaData();

            // get primary keys
            try {
                // If the driver cannot list primary keys, the best row identifier columns are used
                // as the keys instead.
                rset = getPrimaryKeys(meta);
            } catch(SQLException se) {
                try {
                    rset = getBestRowIdentifier(meta);
                } catch(SQLException se2) {
                    throw new PrimaryKeyNotFoundException(se2, this.table_name);
                }
            }

            key_info    = new QueryTable(rset);

            // An UPDATE is only built when at least one key column is found; an empty result fails
            // here.
            if(key_info.getRowCount() <= 0)
                throw new FailToFindPrimaryKeyException(this,
                    table_name, dimpl.getDatasrc());

            StringBuffer pk = new StringBuffer();
            while (key_info.next()) {
                pk.append(key_info.getString("COLUMN_NAME") + ",");
            }
            key_info.close();
            // Upper-cased so validateAllPrimaryKeys can match it against the upper-cased form
            // field list.
            dbkeys = pk.toString().toUpperCase();
        }
        finally {
			try {
            	// Close failures are ignored so they cannot hide an exception from the try block.
            	if(rset != null) rset.close();
			}
			catch(Exception ex) { }
        }
    }

    /**
     * Case-insensitive scan of the key columns; both return paths close key_info for the next
     * scan.
     */
    private boolean isPrimaryKey(String col) throws SQLException {
        while (key_info.next()) {
            if(col.equalsIgnoreCase(key_info.getString("COLUMN_NAME"))) {
                key_info.close();
                return true;
            }
        }
        key_info.close();
        return false;
    }

    /**
     * Converts Jdbc sql types to the internal sql driver types.
     * 
     * Note that the keys need to be set up last and in the right order for the parameters to be mapped correctly.
     * 
     * @exception SQLException  on db access errors
     */
	protected void convertSqlType() throws SQLException {
        // Binds the SET parameters first, in field order, skipping key columns just as
        // setColumnList left them out of values.
        while (fields_enum.hasMoreElements()) {
            String token = ((String)fields_enum.nextElement()).trim();
            //exclude primary keys from the iterator
			if(!isPrimaryKey(token))
                setInParam(token);
		}

        //since the primary keys are always at the end, this will always be in the right order
        while (key_info.next()) {
            // Binds the WHERE parameters in key_info order, the same order setColumnList used for
            // keys.
            String token = key_info.getString("COLUMN_NAME");
            setInParam(token);
        }
        key_info.close();
    }

    //used by convertSqlType to map In parameters for query
    protected void setInParam(String col_name) throws SQLException {
            
            // Binds one parameter for each table_info row whose COLUMN_NAME matches col_name,
            // ignoring case.
            while (table_info.next()) {
                if(col_name.equalsIgnoreCase(
                        table_info.getString("COLUMN_NAME"))) {
                    int sqltype  = table_info.getInt("DATA_TYPE");
                    
                    // The value comes from the FORM scope entry with the column's name.
                    Object param = pageContext.findAttribute("FORM." + col_name);

                    // convert special types
                    if ((sqltype == java.sql.Types.TIME || 
                            sqltype == java.sql.Types.TIMESTAMP || 
                            sqltype == java.sql.Types.DATE) && 
                            param != null && 
                            !param.toString().equalsIgnoreCase("") ) {
                        param  = QueryTag.processSpecialSqlTypes(param, sqltype);
                    } 
                    // convert boolean-like values for bit columns
                    else if(sqltype == java.sql.Types.BIT &&
                            param != null &&
                            !param.toString().equalsIgnoreCase("")) {
                        param = substituteForBoolean(param, sqltype);
                    }
                    // An empty string is bound as SQL NULL of the column's type; date, time and
                    // bit values were converted above only when non-empty.
                    if(param != null && param.toString().equalsIgnoreCase("")) {
                       impl.setInParam(null, sqltype, -1, null, null);
                    } else {
                        impl.setInParam(param, sqltype, -1, null, null);
                    }
                }
            }
            table_info.close();
     }
    /**
     * clean up after ourselves
     */
     public void release(){
        // Resets the update state before InsertTag releases its own.
        keys  = null;
        key_info = null;
        formfieldsString = "";
        dbkeys = null;
        super.release();
     }

    /**
     * Thrown when the table has keys but none of them is among the form fields; carries the key
     * list and table name.
     */
    public static class MissingPrimaryKeyException extends DatabaseException {
        public String table;
        public String pk;
        private final UpdateTag tag;
        protected MissingPrimaryKeyException(UpdateTag tag, String key, String tbl)
			{ this.tag = tag; pk=key; table=tbl; }
    }

    public static class PrimaryKeyNotFoundException extends DatabaseException {
        public String table;
        protected PrimaryKeyNotFoundException(Throwable ex, String tbl)
			{ super(ex); table=tbl; }
    }
    public static class NoPrimaryKeyException extends DatabaseException {
        public String table;
        protected NoPrimaryKeyException(String tbl) { table=tbl; }
    }
    public static class IncompletePrimaryKeyException extends DatabaseException {
        public String table;
        public String pkeys;
        private final UpdateTag tag;
        protected IncompletePrimaryKeyException(UpdateTag tag, String pks, String tbl)
			{ this.tag=tag; table=tbl; pkeys=pks; }
    }
    public static class FailToFindPrimaryKeyException extends DatabaseException {
        public String tblname;
        public String dsn;
        private final UpdateTag tag;
        FailToFindPrimaryKeyException(UpdateTag tag, String name, Object datasource) {
            this.tag = tag;
            tblname   = name;
            // dsn stays null when no datasource was set.
            if (datasource != null) dsn = datasource.toString();
        }
    }

}

package coldfusion.tagext.sql;

import coldfusion.runtime.DatabaseException;
import coldfusion.sql.DataSrcImpl;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;

import java.security.Permission;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * General purpose taghandler for transaction management.
 */
public class TransactionTag extends GenericTag implements TryCatchFinally {

	/** runtime permission required to access this tag */
	private static final GenericTagPermission tp =
		new GenericTagPermission("cftransaction");

    /**
     * Callers check this permission before the tag runs; every instance shares the one
     * "cftransaction" permission.
     */
    protected Permission getPermission() {
	    return tp;
    }
    
    /** attribute for dictating if se should commit at end of scope */
    boolean commitPending = true;
    
    /** optinal action attribute attributes */
    private String action = "BEGIN";
    
    /** optional isolation attribute */
    private String isolation;
    
    /** optional savepoint attribute */
    private String savepoint;
    
    /** store named savepoints */
    private FastHashtable namedSavepoints = new FastHashtable();
    
    /** sequential ordering of named savepoints */
    private ArrayList savepointOrder = new ArrayList();
    
    /** datasource proxy used by this transaction */
    private DataSrcImpl dimpl;
    
    private Object datasource;
    private String username;
    private String password;
    
    /** parent transaction tag */
    private TransactionTag txn;
    
    /** start time of transaction for elapsedTime property */
    private long startTime = 0;

    public void setCommitPending(boolean value) {
        commitPending = value;
    }
    
    public boolean getCommitPending() {
        return commitPending;
    }
    
    public void setIsolation(String s) {
        isolation = s;
    }
    
    public String getIsolation() {
        return isolation;
    }
    
    /**
     * @cfdocs.tagAttr name="action" default="Begin" values="Commit,Rollback,Setsavepoint"
     */
    public void setAction(String s) {
        action = s;
    }
    
    public String getAction() {
        return action;
    }
    
    /**
     * @cfdocs.tagAttr name="savepoint"
     */
    public void setSavepoint(String s) {
        // NOTE: this is if they set savepoint=""
        savepoint = "".equals(s) ? null : s;
    }
    
    public String getSavepoint() {
        return savepoint;
    }

    public long getElapsedTime() {
        // Before doStartTag sets startTime it is 0, so this returns milliseconds since the epoch
        // rather than a duration.
        return System.currentTimeMillis() - startTime;
    }

    public void release() {
        action = "BEGIN";
        // Tag handlers can be pooled and reused, so every attribute and per-transaction field goes
        // back to its default here.
        calledEndTag = false;
        
        this.isolation = null;
        this.savepoint = null;
        this.commitPending = true;
        this.dimpl = null;
        this.datasource = null;
        this.username = null;
        this.password = null;
        this.startTime = 0;
        // New collections rather than clear(), so the reused handler never shares savepoint state
        // with the previous use.
        this.namedSavepoints = new FastHashtable();
        this.savepointOrder = new ArrayList();
        
        super.release();
    }
    
    protected void validate() throws JspException {
        // validate action
        if(!"BEGIN".equalsIgnoreCase(action) &&
                !"COMMIT".equalsIgnoreCase(action) &&
                !"ROLLBACK".equalsIgnoreCase(action) &&
                !"SETSAVEPOINT".equalsIgnoreCase(action))
            throw new InvalidTagAttributeException("CFTRANSACTION", "action", action);
        
        // validate isolation
        if(isolation != null &&
                !"Read_Uncommitted".equalsIgnoreCase(isolation) &&
                !"Read_Committed".equalsIgnoreCase(isolation) &&
                !"Repeatable_Read".equalsIgnoreCase(isolation) &&
                !"Serializable".equalsIgnoreCase(isolation))
            throw new InvalidTagAttributeException("CFTRANSACTION", "isolation", isolation);
    }
    
    /**
     * get the current or outermost transaction tag
     */
    public static TransactionTag getCurrent() { return (TransactionTag) currentTT.get(); }
    /**
     * Holds the outermost open transaction tag for this thread. Only a tag with no enclosing
     * TransactionTag sets or clears it.
     */
    private static ThreadLocal currentTT = new ThreadLocal();
    
    /*
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException {
        onTagStart();
        this.startTime = System.currentTimeMillis();

        this.validate();
        // A non-null current tag means this tag is a nested action and applies to the parent's
        // connection, not its own.
        txn = TransactionTag.getCurrent();
        
        // no parent tag, must be our outermost transaction
        if(txn == null) {
            currentTT.set(this);
            return Tag.EVAL_BODY_INCLUDE;
        }
        
        // --- now deal with potential nesting of transactions

        // commit on a parent
        if("COMMIT".equalsIgnoreCase(action)) {
            // The parent's commit ends its transaction and clears commitPending, so the parent's
            // doEndTag does not commit a second time.
            txn.commit();
            return Tag.EVAL_BODY_INCLUDE;
        }
        
        // rollback on a parent
        if("ROLLBACK".equalsIgnoreCase(action)) {
            // A null savepoint rolls back the whole transaction; a name rolls back only to that
            // savepoint and keeps the transaction open.
            txn.rollback(savepoint);
            return Tag.EVAL_BODY_INCLUDE;
        }
        
        // setsavepoint on a parent
        if("SETSAVEPOINT".equalsIgnoreCase(action)) {
            txn.doSetSavepoint(savepoint);
            return Tag.EVAL_BODY_INCLUDE;
        }
        
        // --- action is "BEGIN" ---
        if("BEGIN".equalsIgnoreCase(action)) {
            // nested transaction in a coldfusion component
            if(this.findTransactionTag() == null) {
                // A transaction is open on this thread but no TransactionTag encloses this one in
                // the tag tree, so it was begun outside this tag tree.
                throw new NestedTransactionInCFCException(this);
            }
            
            // all other cases
            throw new NestedTransactionException(this);
        }

        // Only reached if action is none of the four values validate() accepts.
        throw new InvalidTagAttributeException("CFTRANSACTION", "action", action);
    }

    /**
     * look for any enclosing / parent TransactionTags
     */
    protected Tag findTransactionTag() {
        Tag t = this;
        
        while( (t = t.getParent()) != null) {
            if(t instanceof TransactionTag) return t;
        }
        
        // The loop exits only when t is null, so null means no enclosing TransactionTag.
        return t;
    }
    
    boolean calledEndTag = false;
    
    /*
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag() throws JspException {
        // Tells doFinally that normal end processing already ran.
        calledEndTag = true;

        // Nested action tags found an open transaction at start and leave the thread's current
        // transaction in place.
        if(txn == null) {
            // we are now out of the current scope
            currentTT.set(null);
        }
        
        // Only the outermost tag commits. commitPending is already false if a nested commit or a
        // full rollback ended the transaction.
        if(txn == null && getCommitPending()) {
            // the outermost tag commits at the end of its scope
            commit();
        }

        onTagEnd();
        
        return Tag.EVAL_PAGE;
    }
    
    // verify / validate the datasource
    protected void verifyDataSrc(Object ds, String user, String pass) throws SQLException {
        // new transaction
        if(datasource == null) {
            try {
                // configure DataSrcImpl 
                this.dimpl = DataSrcImpl.getSqlProxy();
                dimpl.setDatasrc(ds);
                dimpl.validate();
            }
            catch(SQLException ex) {
                // A failed setup leaves no proxy, so commit and revertToOldDBSettings treat the
                // transaction as never started.
                dimpl = null;
                throw new DataSourceException(ds);
            }
            
            try {
                // get Connection
                Connection con = this.dimpl.getConnection(user, pass);

                // connection must not be in autocommit mode
                if(con.getAutoCommit()) con.setAutoCommit(false);
                
                // set the default isolation as well for reset purpose
                this.default_isolation = con.getTransactionIsolation();

                // With no isolation attribute the driver's level is left unchanged.
                if("Read_Uncommitted".equalsIgnoreCase(isolation))
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                
                else if("Read_Committed".equalsIgnoreCase(isolation))
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                
                else if("Repeatable_Read".equalsIgnoreCase(isolation))
                    con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                
                else if("Serializable".equalsIgnoreCase(isolation))
                    con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            }
            catch(SQLException ex) {
                // on any database errors, we reset dimpl to null in case someone later
                // tries to use this same tag to start a new transaction
                dimpl = null;
                throw ex;
            }
            
            // cache datasource info
            if(ds != null) datasource = ds.toString();
            username = user;
            password = pass;
        }
        else {
            // the datasource must be the same
            if(equals(datasource, ds) == false) {
                throw new SQLException(RB.getString(this, "TransactionTag.2"));
            }
        
            // the username/password must be the same
            if( (username == null && user != null) || (user == null && username != null) ||
                (username != null && user != null && !username.equals(user)) ||
                (password == null && pass != null) || (pass== null && password != null) ||
                (password != null && pass != null && !password.equals(pass)) ) {
                throw new SQLException(RB.getString(this, "TransactionTag.1"));
            }
        }
    }
    
    /**
     * Either side null is never equal, not even when both are null. A cached String matches
     * case-insensitively against the other value's toString().
     */
    private boolean equals(Object obj1, Object obj2) {
        if(obj1 == null || obj2 == null) return false;
        
        if(obj1.equals(obj2)) return true;
        
        if(obj1 instanceof String) {
            return ((String) obj1).equalsIgnoreCase(obj2.toString());
        }
        
        return false;
    }
    
    /**
     * do the actual commit
     */
    protected void commit() {
        try {
            // With no proxy no query ever ran, so there is nothing to commit, but the finally
            // block still ends the transaction state.
            if( this.dimpl != null) {
                Connection con = dimpl.getConnection(username, password);
                con.commit();
            }
        }
        catch(Throwable ex) {
            try {
                // A failed commit rolls back; a failure in that rollback is dropped so the commit
                // error is the one reported.
                rollback();
            }
            catch(Throwable t) {
                // fater throwing the original exception
            }
            throw new TransactionCommitException(this, ex);
        }
        finally {
            // Clearing commitPending keeps doEndTag from committing again after a nested commit.
            if(getCommitPending()) this.setCommitPending(false);
            // Must run before the credentials are cleared, because it reopens the connection with
            // username and password.
            revertToOldDBSettings();
            this.datasource = null;
            this.username = null;
            this.password = null;
            
            namedSavepoints.clear();
            savepointOrder.clear();
        }
    }

    /**
     * do the actual rollback
     */
    protected void rollback() {
        rollback(null);
    }
    
    /**
     * do the actual rollback
     */
    protected void rollback(String savename) {
        boolean keepalive = false;
        
        Connection con = null;
        try {
            // With no cached datasource this tries to start again. The DataSourceException that
            // can come from here is handled below as no active transaction.
            this.verifyDataSrc(this.datasource, username, password);
            
            if(dimpl != null) {
                con = dimpl.getConnection(username, password);

                if(savename != null) {
                    this.verifySavepointSupport();

                    // since we have not reset the datasource variables
                    // we know this is OK
                    savename = savename.toLowerCase();
                    int index = savepointOrder.indexOf(savename);
                    
                    // can't rollback to a missing savepointe
                    if(index <= -1 ) throw new InvalidSavepointException(this);
                    
                    // remove any savepoints after this one
                    for( int i=savepointOrder.size()-1; i>index; i--) {
                        namedSavepoints.remove(savepointOrder.get(i));
                        savepointOrder.remove(i);
                    }
                    
                    // NOTE: it is possible this may throw a SQLException if
                    // a savepoint has been released at some point
                    con.rollback((Savepoint) namedSavepoints.get(savename));
                    
                    // and reset this savepoint
                    this.doSetSavepoint(savename);
                    
                    // keep datasource/savepoints
                    keepalive = true;
                }
                else con.rollback();
            }
        }
        catch(Throwable ex) {
            // Any failure rolls back the whole connection before the error is reported.
            if(con != null) {
                try {
                    con.rollback();
                }
                catch(SQLException e) { /* don't care */ }
            }
            
            if(ex instanceof SavepointsNotSupportedException)
                throw (SavepointsNotSupportedException) ex;
            
            // this means we didn't initiate a transaction and another tag has already
            // rolled back the transaction; so there's nothing harmful here... unless
            // the rollback was to a savepoint, which implies that the transaction
            // was active
            if(ex instanceof DataSourceException) {
                // Outside a transaction a full rollback does nothing, but a rollback to a named
                // savepoint is an error.
                if(savename != null)
                    throw new InvalidSavepointException(this);
                // there is nothing to do
                else return;
            }
            
            if(ex instanceof InvalidSavepointException)
                throw (InvalidSavepointException) ex;
            
            throw new TransactionException(this, ex);
        }
        finally {
            // if keepalive we don't release any datasource/savepoints
            if(!keepalive) {
                // Unless a savepoint rollback succeeded, the transaction is over: settings are
                // restored and cached state cleared.
                if(getCommitPending()) this.setCommitPending(false);
                revertToOldDBSettings();
                this.datasource = null;
                this.username = null;
                this.password = null;

                namedSavepoints.clear();
                savepointOrder.clear();
            }
        }
    }

    /**
     * do the actual setsavepoint
     */
    protected void doSetSavepoint(String savename) {
        try {
            this.verifyDataSrc(this.datasource, username, password);
            this.verifySavepointSupport();
            
            Connection con = dimpl.getConnection(username, password);
            // A null name only checks the datasource and savepoint support; no savepoint is
            // created.
            if(savename != null) {
                savename = savename.toLowerCase();
                
                // Reusing a name moves it to the end of the order and replaces its stored
                // Savepoint. For [a, b], setting a gives [b, a].
                int index = savepointOrder.indexOf(savename);
                
                // remove old savepoints
                if(index > -1)
                    savepointOrder.remove(index);
                
                // add it at end of list to signify now being
                // the most recent
                savepointOrder.add(savename);
                namedSavepoints.put(savename,
                        con.setSavepoint(savename));
            }
        }
        catch(Throwable ex) {
            try {
                // Any failure while setting a savepoint rolls back the whole transaction.
                rollback();
            }
            catch(Throwable t) {
                // fater throwing the original exception
            }

            if(ex instanceof SavepointsNotSupportedException)
                throw (SavepointsNotSupportedException) ex;
            
            // this means we tried to setsavepoint without having 
            // started a transaction
            if(ex instanceof DataSourceException) {
                throw new InvalidSavepointActionException(this);
            }
            throw new TransactionException(this, ex);
        }
    }
    
    /**
     * Needs dimpl to be set, so callers run verifyDataSrc first. A metadata error is reported as
     * no savepoint support.
     */
    private void verifySavepointSupport() throws SavepointsNotSupportedException {
        try {
            if(!dimpl.getConnection(username, password).getMetaData().supportsSavepoints())
                throw new SavepointsNotSupportedException(this);
        }
        catch(SQLException ex) {
            throw new SavepointsNotSupportedException(this, ex);
        }
    }
    
    /**
     * handle any exceptions thrown
     */
    public void doCatch(Throwable t) throws Throwable {
        try {
            // An exception in the body rolls back the transaction and then rethrows the original.
            // If the rollback itself throws, currentTT is not cleared here.
            rollback();
            if(txn == null) currentTT.set(null);
        }
        catch(Throwable e) {}
        finally { throw t; }
    }
    
    /** the old default isolation level */
    private int default_isolation;

    /**
     * revert to previous database setting
     */
    public void revertToOldDBSettings() {
        // Each step has its own try block, so one failure does not skip the others. Failures only
        // produce warnings.
        if(dimpl == null) return;
        
        Connection con = null;

	try
	{
	        con = dimpl.getConnection(username, password);
	}
	catch(Throwable t)
	{
		warning(t.getMessage());
		return;
	}
        
        try {
            // Autocommit goes back on before the connection is returned for other use.
            if(!con.getAutoCommit()) con.setAutoCommit(true);
        }
        catch(Throwable ex) {
		warning(ex.getMessage());
        }

        try {
            con.setTransactionIsolation(default_isolation);
        }
        catch(Throwable ex) {
		warning(ex.getMessage());
        }
    }
    
    /*
     * @see javax.servlet.jsp.tagext.TryCatchFinally#doFinally()
     */
    public void doFinally() {
        // tag is canceled if an exception occurs in child tags;
        // so doEndTag is never called
        if(calledEndTag == false && txn == null) {
            // we are now out of the current scope
            currentTT.set(null);
            revertToOldDBSettings();
        }
        
        // always reset and release everything
        this.datasource = null;
        this.username = null;
        this.password = null;
        
        namedSavepoints.clear();
        savepointOrder.clear();
    }
    
    /**
     * Each exception keeps the tag that raised it.
     */
    public static class TransactionBeginException extends DatabaseException {
        private final TransactionTag tag;
        TransactionBeginException(TransactionTag tag) { this.tag = tag; }
        TransactionBeginException(TransactionTag tag, Throwable ex) {
            super(ex);
            this.tag = tag;
        }
    }
    
    public static class TransactionCommitException extends DatabaseException {
        private final TransactionTag tag;
        TransactionCommitException(TransactionTag tag) { this.tag = tag; }
        TransactionCommitException(TransactionTag tag, Throwable ex) {
            super(ex);
            this.tag = tag;
        }
    }
    
    public static class TransactionException extends DatabaseException {
        private final TransactionTag tag;
        TransactionException(TransactionTag tag) { this.tag = tag; }
        TransactionException(TransactionTag tag, Throwable ex) {
            super(ex);
            this.tag = tag;
        }
    }
    
    /**
     * This exception is thrown if a coldfusion component attempts to start a new transaction
     * and one has already been started via a tag.
     */
    public static class NestedTransactionInCFCException extends DatabaseException {
        private final TransactionTag tag;
        NestedTransactionInCFCException(TransactionTag tag) { this.tag = tag; }
    }
    
    public static class NestedTransactionException extends DatabaseException {
        private final TransactionTag tag;
        NestedTransactionException(TransactionTag tag) { this.tag = tag; }
    }

    public static class InvalidSavepointException extends DatabaseException {
        private final TransactionTag tag;
        InvalidSavepointException(TransactionTag tag) { this.tag = tag; }
    }

    public static class InvalidSavepointActionException extends DatabaseException {
        private final TransactionTag tag;
        InvalidSavepointActionException(TransactionTag tag) { this.tag = tag; }
    }

    /**
     * This indicates that the database being used does not support savepoints
     * and so this tag will not work for it.
     */
    public static class SavepointsNotSupportedException extends DatabaseException {
        private final TransactionTag tag;
        SavepointsNotSupportedException(TransactionTag tag) { this.tag = tag; }
        SavepointsNotSupportedException(TransactionTag tag, SQLException e) {
            super(e);
            this.tag = tag;
        }
    }
}

package com.dalteria.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Database operation exception.
 */
public class DatabaseException extends Exception
{

    private static final long serialVersionUID = -3284805967606706202L;

    /** Constants for Error message mapping  */
    public final static int DB_DRIVER_LOAD_FAILED = 5;
    /**
     * Codes are map keys and are not contiguous. The constructors look them up, so a new code
     * needs a matching entry below.
     */
    public final static int DB_INFO_FIND_FAILED = 7;
    public final static int DB_CONNECTION_FAILED = 10;
    public final static int QUERY_FAILED = 15;
    public final static int DML_FAILED = 20;
    public final static int USER_NOT_FOUND = 30 ;


    /**
     * Codes missing from this map give a null message, so the first two constructors create an
     * exception whose message is null.
     */
    private final static Map<Integer,String> ERRORS_MAP = Collections.unmodifiableMap(new HashMap<Integer, String>(){
        private static final long serialVersionUID = 3955188657739976283L;
    {
        put(DB_DRIVER_LOAD_FAILED,"Unable to load Database driver.");
        put(DB_INFO_FIND_FAILED,"Unable to locate Database info.");
        put(DB_CONNECTION_FAILED,"Unable to connect to Database.");
        put(QUERY_FAILED,"Database query failed.");
        put(DML_FAILED,"DML operation failed.");
        put(USER_NOT_FOUND,"User not found.");
    }});

    /**
     * Constructs Database exception with details of the error code.
     *
     * @param errorCode
     */
    public DatabaseException(int errorCode){
        super(ERRORS_MAP.get(errorCode));
    }

    /**
     * Constructs Database exception with details of the error code and Exception
     * the root cause.
     *
     * @param e - Root cause Exception
     * @param errorCode - Error code
     */
    public DatabaseException(Exception e, int errorCode){
        super(ERRORS_MAP.get(errorCode),e);
    }

    /**
     * Constructs Database exception with details of the error code, root cause
     * Exception and a message.
     *
     * @param e - Root cause Exception.
     * @param errorCode - Error code.
     * @param message - Message to be included.
     */
    public DatabaseException(Exception e, int errorCode, String message){
        // The extra message goes on its own line, e.g. DML_FAILED with "x" gives "DML operation
        // failed.\nx". A null message adds nothing.
        super(ERRORS_MAP.get(errorCode) + ((message!=null)?"\n" + message:""),e);
    }
}

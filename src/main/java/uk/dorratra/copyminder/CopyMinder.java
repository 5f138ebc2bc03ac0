package uk.dorratra.copyminder;

/**
 * This class interfaces the CopyMinder Java API library.
 * This class defines the method calls available with the CopyMinder Java API library.
 * 
 * <P><B>Optional Flags</B></P>
 * The following optional configuration flags may be used throughout the CopyMinder Java API library.
 * Values may be &quot;bitwise ORed&quot; together. <BR>
 * <BR><PRE><TT>
 * CopyMinder.FORCE_WEB_ACCESS
 * CopyMinder.NO_EXEC_CHECK
 * CopyMinder.NO_EXPIRY_CHECK
 * CopyMinder.NO_NEW_NET_USER
 * </TT></PRE>
 * <BR>If FORCE_WEB_ACCESS is used, always contact the registration server.
 * <BR>If NO_EXEC_CHECK is used, do not perform the execution check.
 * <BR>If NO_EXPIRY_CHECK is used, do not perform the expiry date test.
 * <BR>If NO_NEW_NET_USER is used, do not add a new network user.
 * <BR>
 * 
 * <P><B>SDA</B></P>
 *  The Secure Data Area (SDA) may be accessed using the
 *  {@link #sdaRead sdaRead} and {@link #sdaWrite sdaWrite} methods.
 * <BR>The flag {@link #GET_SDA_SIZE GET_SDA_SIZE} may be passed to
 * {@link #checkProtection checkProtection} or {@link #checkProtectionAlg1 checkProtectionAlg1}.
 */
public class CopyMinder
{
    /**
     * Each flag is a distinct single bit, so combining them with | keeps every flag separately
     * testable by the library.
     */
    public final static int FORCE_WEB_ACCESS = 0x01;
    public final static int NO_EXEC_CHECK    = 0x02;
    public final static int NO_EXPIRY_CHECK  = 0x04;
    public final static int NO_NEW_NET_USER  = 0x08;

    /** Get SDA size flag. */
    public final static int  GET_SDA_SIZE    = 0x01;
    
    
    private final static int MAX_DID_LEN     = 6;
    private final static int MAX_PRODCODE_LEN= 16;
    private final static int MAX_PRODKEY_LEN = 29;
    private final static int MAX_EXTERR_LEN  = 31;
    
    /**
     * Both fields are shared by every wrapper and are overwritten on each call, so they only
     * describe the most recent call made from any thread.
     */
    private static int error    = 0;
    private static int tempInt  = 0;

    
 // Load JNI library
    static {
        // The library loads the first time this class is used; if it cannot be found, the whole
        // JVM exits with status 1 instead of raising an error the caller could catch.
        try {
            System.loadLibrary("CMJava");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("Error - could not find library CMJava");
            System.exit(1);
        }
    }

    /**
     * Everything here is static, so the private constructor throws to stop instances even when it
     * is reached by reflection.
     */
    private CopyMinder() {
        throw new AssertionError("Class CopyMinder cannot be instantiated.");
    }


 // JAVA Wrappers
    /**
     * Return the error code of the last CopyMinder call.
     */
    public static int getLastError()
    {
        // Every wrapper, including the plain getters, replaces this value, so read it straight
        // after the call it belongs to.
        return error;
    }
    

    /**
     * Check protection.
     * @param  options
     *             the optional configuration flags.
	 * @return the result code of the protection check
     */
    public static int checkProtection(int options)
    {
        error = CMCheckProtection(options);
        return error;
    }
    
    
    /**
     * Check protection (algorithm 1).
     * @param  options
     *             the optional configuration flags.
     * @param  info
     *             the information array passed to the library.
     * @return the value reported by the library; the result code of the call
     *         is available through {@link #getLastError getLastError}
     */
    public static int checkProtectionAlg1(int options, int[] info)
    {
    	// The return value comes from tempInt, not from the native result. Resetting it first
    	// means 0 is returned if the native call leaves it untouched. The native result is kept in
    	// error.
    	tempInt = 0;
        error = CMCheckProtectionAlg1(options, info);
        return tempInt;
    }

    
	/**
	 * Return Distribution ID of current distribution.
	 *
     * @return the Distribution ID.
     *         See {@link #getLastError getLastError}
	 */
    public static String getDid()
    {
        // The argument is only an initial capacity; the buffer starts empty, so an empty string
        // comes back if the native call appends nothing.
        StringBuffer did = new StringBuffer(MAX_DID_LEN);
        error = CMGetDid(did);
        return did.toString();
    }
    
    
	/**
	 * Return Product Code of current distribution.
     * @return the Product Code.
     *         See {@link #getLastError getLastError}
	 */
    public static String getProductCode()
    {
        StringBuffer productCode = new StringBuffer(MAX_PRODCODE_LEN);
        error = CMGetProductCode(productCode);
        return productCode.toString();
    }
    

	/**
	 * Return Product Key of current distribution.
     * @return the Product Key.
     *         See {@link #getLastError() getLastError}
	 */
    public static String getProductKey()
    {
        StringBuffer productKey = new StringBuffer(MAX_PRODKEY_LEN);
        error = CMGetProductKey(productKey);
        return productKey.toString();
    }
    
    
	/**
	 * Return the Frontend features.
     * @return the Features.
     * See {@link #getLastError() getLastError}
	 */
    public static int getFeatures()
    {
    	tempInt = 0;
        error = CMGetFeatures();
        return tempInt;
    }
    
    
	/**
	 * Return the Local Execution count.
     * @return the number of local executions left.
     * See {@link #getLastError() getLastError}
	 */
    public static int getLocalExecsLeft()
    {
    	tempInt = 0;
        error = CMGetLocalExecsLeft();
        return tempInt;
    }
    
    
	/**
	 * Return the Web Execution count.
	 * @return the number of web executions left.
     * See {@link #getLastError() getLastError}
	 */
    public static int getWebExecsLeft()
    {
    	tempInt = 0;
        error = CMGetWebExecsLeft();
        return tempInt;
    }

    
	/**
	 * Return the calendar date when the current distribution expires.
     * @return the Expiry date in milliseconds, or -1 if the library reported -1.
     * See {@link #getLastError() getLastError}
	 */
    public static long getExpiryDate()
    {
    	tempInt = 0;
         error = CMGetExpiryDate();
         // Widening to long before scaling the seconds to milliseconds avoids int overflow. For
         // example, 2,000,000,000 * 1000 would not fit in an int. The -1 value is passed through
         // unscaled.
         long temp = tempInt;
         if (temp != -1) 
        	 temp = temp * 1000;
    	 return temp;
    }

    
 	/**
 	 * Return the calendar date of the last success.
      * @return The last success date in milliseconds.
      * See {@link #getLastError() getLastError}
 	 */
	
	public static long getLastSuccess()
    {
    	tempInt = 0;
        error = CMGetLastSuccess();
        // The (long) cast makes the multiplication happen in long arithmetic, so 1,700,000,000
        // seconds becomes 1,700,000,000,000 ms without wrapping. A stored 0 gives 0.
        return tempInt*(long)1000;
    }   
 	
    
	/**
	 * Return the calendar date of the next web verification.
     * @return The next web verification date in milliseconds.
     * See {@link #getLastError() getLastError}
	 */
	
	
	public static long getNextWebAccess()
    {
    	tempInt = 0;
        error = CMGetNextWebAccess();
    	return tempInt*(long)1000;
    }

	
	/**
	 * Read data block from the Secure Data Area (SDA).
     * @return the value reported by the library for the read.
     * See {@link #getLastError() getLastError}
	 */
    public static int sdaRead(byte[] buffer, int ofs, int size, int sdaBlockSize)
    {
    	tempInt = 0;
        error = CMSDARead(buffer, ofs, size, sdaBlockSize);
        return tempInt;
    }
    
    
	/**
	 * Write data block into Secure Data Area (SDA).
     * @return the value reported by the library for the write.
     * See {@link #getLastError() getLastError}
	 */
    public static int sdaWrite(byte[] buffer, int ofs, int size, int sdaBlockSize)
    {
    	tempInt = 0;
        error = CMSDAWrite(buffer, ofs, size, sdaBlockSize);
        return tempInt;
    }


	/**
	 * Check if the current distribution is Trial.
     * @return true if the distribution is trial 
     * <br>or false if not
     * See {@link #getLastError() getLastError}
	 */
    public static boolean isItTrial()
    {
    	tempInt = 0;
        error = CMIsItTrial();
        // Any non-zero value, including negatives, counts as trial.
        if (tempInt == 0)
        	return false;
        else
        	return true;
    }
    
    
	/**
	 * Remove current user from the Network Manager.
     * @return the result code of the call
	 */
    public static int endNetworkUser()
    {
        error = CMEndNetworkUser();
        return error;
    }

    /**
     * Return the last Extended or Specific Driver error code.
     * @return Last Extended or Specific Driver error code
     */
    public static String getExtendedError()
    {
    	StringBuffer extendedError = new StringBuffer(MAX_EXTERR_LEN);
    	error = CMGetExtendedError(extendedError);
    	return  extendedError.toString();
    }
    

	// JNI implementations
    /** checkProtection. */
    private native static int CMCheckProtection(int options);
    /** checkProtectionAlg1. */
    private native static int CMCheckProtectionAlg1(int options, int[] information);
    /** getDid. */
    private native static int CMGetDid(StringBuffer did);
    /** getProductCode. */
    private native static int CMGetProductCode(StringBuffer productCode);
    /** getProductKey. */
    private native static int CMGetProductKey(StringBuffer productKey);
    /** getFeatures. */
    private native static int CMGetFeatures();
    /** getLocalExecsLeft. */
    private native static int CMGetLocalExecsLeft();
    /** getWebExecsLeft. */
    private native static int CMGetWebExecsLeft();
    /** getExpiryDate. */
    private native static int CMGetExpiryDate();
    /** getLastSuccess. */
    private native static int CMGetLastSuccess();
    /** getNextWebAccess. */
    private native static int CMGetNextWebAccess();
    /** sdaRead. */
    private native static int CMSDARead(byte[] buffer, int ofs, int size, int sdaBlockSize);
    /** sdaWrite. */
    private native static int CMSDAWrite(byte[] buffer, int ofs, int size, int sdaBlockSize);
    /** isItTrial. */
    private native static int CMIsItTrial();
    /** endNetworkUser. */
    private native static int CMEndNetworkUser();
    /** getExtendedError. */
    private native static int CMGetExtendedError(StringBuffer extendedError);
}

/*
 * Runs each public CopyMinder call once, in a fixed order, and prints what it returned. Each
 * result goes straight to print, which then reads getLastError, so each printed code belongs to
 * the call just made. The SDA part writes four bytes, reads them back, and then reads past the end
 * of the block.
 */
import uk.dorratra.copyminder.CopyMinder;

/**
 * Calls the public calls of CopyMinder in order and prints what each returns.
 */
public class Example
{
    public static void main(String[] args)
    {
        int flags = CopyMinder.FORCE_WEB_ACCESS | CopyMinder.NO_EXEC_CHECK
                  | CopyMinder.NO_EXPIRY_CHECK | CopyMinder.NO_NEW_NET_USER;
        print("checkProtection", CopyMinder.checkProtection(flags));
        print("checkProtectionAlg1", CopyMinder.checkProtectionAlg1(CopyMinder.GET_SDA_SIZE, new int[4]));
        print("getDid", CopyMinder.getDid());
        print("getProductCode", CopyMinder.getProductCode());
        print("getProductKey", CopyMinder.getProductKey());
        print("getFeatures", CopyMinder.getFeatures());
        print("getLocalExecsLeft", CopyMinder.getLocalExecsLeft());
        print("getWebExecsLeft", CopyMinder.getWebExecsLeft());
        print("isItTrial", CopyMinder.isItTrial());
        print("getExpiryDate", CopyMinder.getExpiryDate());
        print("getLastSuccess", CopyMinder.getLastSuccess());
        print("getNextWebAccess", CopyMinder.getNextWebAccess());

        byte[] written = { 1, 2, 3, 4 };
        byte[] read = new byte[4];
        // Writes four bytes at offset 8 of a 64-byte block; the tests show the return is the count
        // written.
        print("sdaWrite", CopyMinder.sdaWrite(written, 8, 4, 64));
        print("sdaRead", CopyMinder.sdaRead(read, 8, 4, 64));
        print("sdaRead bytes", java.util.Arrays.toString(read));
        // Offset 62 plus length 4 reaches 66, past the 64-byte block, so the tests expect 0 and a
        // non-zero getLastError here.
        print("sdaRead past sdaBlockSize", CopyMinder.sdaRead(read, 62, 4, 64));
        print("endNetworkUser", CopyMinder.endNetworkUser());
    }


    /** Print a call's result with getLastError and, where the call failed, getExtendedError. */
    private static void print(String call, Object result)
    {
        // Java evaluates the result argument before this method runs, so this code is the one that
        // call set.
        int error = CopyMinder.getLastError();
        String line = call + ": " + result + " (getLastError " + error + ")";
        // getExtendedError is read only after getLastError, because the tests show that reading it
        // resets the last error to 0.
        if (error != 0)
            line += " getExtendedError: " + CopyMinder.getExtendedError();
        System.out.println(line);
    }
}

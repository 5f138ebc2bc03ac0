/*
 * Checks CopyMinder one call at a time against a native library whose answers the tests drive
 * through two files named by environment variables: a key=value distribution file and an SDA file.
 * Each test starts from neither file, writes the distribution lines it needs, then compares each
 * return value with the getLastError that follows and, in some cases, getExtendedError. One test
 * instead starts a child JVM that runs this class's main with an empty library path, to see how
 * loading fails.
 */
package uk.dorratra.copyminder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests each use of the library, one a test, through CopyMinder and the stand-in CMJava of stubs/,
 * which the build puts on java.library.path with CM_DISTRIBUTION and CM_SDA pointing into target/.
 */
class CopyMinderTest
{
    /**
     * Path.of throws NullPointerException if CM_DISTRIBUTION is unset, so class initialisation
     * fails before any test runs.
     */
    private static final Path DISTRIBUTION = Path.of(System.getenv("CM_DISTRIBUTION"));

    @BeforeEach
    void clear() throws Exception
    {
        // Deleting both files makes tests independent of order; sdaReadGivesBackWhatWasWritten
        // relies on unwritten SDA bytes reading as 0.
        Files.deleteIfExists(DISTRIBUTION);
        Files.deleteIfExists(Path.of(System.getenv("CM_SDA")));
    }


    /** Write the distribution file, one key=value a line. */
    private static void distribution(String... lines) throws Exception
    {
        // Files.write creates or truncates the file and ends each line with a line separator, so
        // each call replaces the whole previous distribution.
        Files.write(DISTRIBUTION, java.util.List.of(lines));
    }


    /** Run by a child JVM: the first use of the class loads CMJava. */
    public static void main(String[] args)
    {
        // Any static call forces CopyMinder to initialise, which is where the library load
        // happens.
        CopyMinder.getLastError();
    }


    @Test
    void loadWithoutLibraryPrintsErrorAndExits(@TempDir Path empty) throws Exception
    {
        // The library path points at an empty temporary directory so the load cannot succeed;
        // redirectErrorStream merges stderr into stdout, so the message is caught whichever stream
        // it goes to.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + empty, "-cp", System.getProperty("java.class.path"),
                CopyMinderTest.class.getName()).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        String output = new String(child.getInputStream().readAllBytes());
        assertEquals(1, child.waitFor());
        assertEquals("Error - could not find library CMJava", output.trim());
    }


    @Test
    void protectionCheckAlwaysRefuses() throws Exception
    {
        // No distribution file exists yet, so this code is the refusal for a missing file; the
        // later code must differ from it.
        int missing = CopyMinder.checkProtection(0);
        assertNotEquals(0, missing);
        distribution("did=123456", "productkey=ABCDE-FGHIJ-KLMNO-PQRST-UVWXY", "expiry=-1", "trial=0");
        int refused = CopyMinder.checkProtection(0);
        assertNotEquals(0, refused);
        assertNotEquals(missing, refused);
        int[] options = { CopyMinder.FORCE_WEB_ACCESS, CopyMinder.NO_EXEC_CHECK, CopyMinder.NO_EXPIRY_CHECK,
                          CopyMinder.NO_NEW_NET_USER, CopyMinder.GET_SDA_SIZE, 0x0F };
        // Each single option, and the value 0x0F, gives the same code from checkProtection.
        // checkProtectionAlg1 returns 0 but leaves that same code in getLastError.
        for (int option : options)
        {
            assertEquals(refused, CopyMinder.checkProtection(option));
            assertEquals(refused, CopyMinder.getLastError());
            assertEquals(0, CopyMinder.checkProtectionAlg1(option, new int[8]));
            assertEquals(refused, CopyMinder.getLastError());
        }
        // The reason must be 1 to 31 characters long, and reading it clears getLastError back to
        // 0.
        String reason = CopyMinder.getExtendedError();
        assertTrue(reason.length() > 0 && reason.length() <= 31, reason);
        assertEquals(0, CopyMinder.getLastError());
    }


    @Test
    void identityComesFromDistribution() throws Exception
    {
        distribution("did=123456", "productcode=PRODUCT-CODE", "productkey=ABCDE-FGHIJ-KLMNO-PQRST-UVWXY");
        assertEquals("123456", CopyMinder.getDid());
        assertEquals(0, CopyMinder.getLastError());
        assertEquals("PRODUCT-CODE", CopyMinder.getProductCode());
        assertEquals("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY", CopyMinder.getProductKey());
        // Rewriting without productkey turns the key into an empty string with an error. Deleting
        // the file also gives an empty string, but with a different extended reason.
        distribution("did=123456");
        assertEquals("", CopyMinder.getProductKey());
        assertNotEquals(0, CopyMinder.getLastError());
        String missingKey = CopyMinder.getExtendedError();
        Files.delete(DISTRIBUTION);
        assertEquals("", CopyMinder.getDid());
        assertNotEquals(0, CopyMinder.getLastError());
        assertNotEquals(missingKey, CopyMinder.getExtendedError());
    }


    @Test
    void figuresComeFromDistribution() throws Exception
    {
        // trial=-1 reads as true and trial=0 as false. When a key such as localexecs is absent,
        // the call returns 0 and sets an error, while features still reads as 7.
        distribution("features=7", "localexecs=12", "webexecs=3", "trial=-1");
        assertEquals(7, CopyMinder.getFeatures());
        assertEquals(12, CopyMinder.getLocalExecsLeft());
        assertEquals(3, CopyMinder.getWebExecsLeft());
        assertTrue(CopyMinder.isItTrial());
        assertEquals(0, CopyMinder.getLastError());
        distribution("features=7", "trial=0");
        assertFalse(CopyMinder.isItTrial());
        assertEquals(7, CopyMinder.getFeatures());
        assertEquals(0, CopyMinder.getLocalExecsLeft());
        assertNotEquals(0, CopyMinder.getLastError());
    }


    @Test
    void datesAreSecondsInMilliseconds() throws Exception
    {
        // Stored seconds come back multiplied by 1000: 2000000000 becomes 2000000000000.
        distribution("expiry=2000000000", "lastsuccess=1700000000", "nextwebaccess=2000000001");
        assertEquals(2000000000000L, CopyMinder.getExpiryDate());
        assertEquals(1700000000000L, CopyMinder.getLastSuccess());
        assertEquals(2000000001000L, CopyMinder.getNextWebAccess());
        assertEquals(0, CopyMinder.getLastError());
        // -1 is passed through unchanged rather than scaled to -1000.
        distribution("expiry=-1");
        assertEquals(-1, CopyMinder.getExpiryDate());
    }


    @Test
    void sdaReadGivesBackWhatWasWritten()
    {
        // Four bytes go in at offset 10; reading six from offset 8 gives bytes 8 and 9 as 0, since
        // the SDA file was deleted before this test.
        byte[] written = { 1, -2, 3, 127 };
        assertEquals(4, CopyMinder.sdaWrite(written, 10, 4, 64));
        assertEquals(0, CopyMinder.getLastError());
        byte[] read = new byte[6];
        assertEquals(6, CopyMinder.sdaRead(read, 8, 6, 64));
        assertArrayEquals(new byte[] { 0, 0, 1, -2, 3, 127 }, read);

        // 62 + 4 = 66 exceeds 64, so the write and read both return 0, set an error and leave the
        // buffer untouched. 62 + 2 = 64 fits and returns 2 zero bytes.
        assertEquals(0, CopyMinder.sdaWrite(new byte[] { 9, 9, 9, 9 }, 62, 4, 64));
        assertNotEquals(0, CopyMinder.getLastError());
        assertEquals(0, CopyMinder.sdaRead(read, 62, 4, 64));
        assertNotEquals(0, CopyMinder.getLastError());
        assertArrayEquals(new byte[] { 0, 0, 1, -2, 3, 127 }, read);
        assertEquals(2, CopyMinder.sdaRead(read, 62, 2, 64));
        assertArrayEquals(new byte[] { 0, 0 }, java.util.Arrays.copyOf(read, 2));
    }


    @Test
    void endNetworkUserRefuses()
    {
        // The returned code must match getLastError, and the extended reason must not be empty.
        int code = CopyMinder.endNetworkUser();
        assertNotEquals(0, code);
        assertEquals(code, CopyMinder.getLastError());
        assertFalse(CopyMinder.getExtendedError().isEmpty());
    }
}

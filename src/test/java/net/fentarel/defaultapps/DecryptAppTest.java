/*
 * Writes each byte array to a temp file and runs DecryptApp.DecryptDataFile on it. Every malformed
 * input must make the call return false, and the source file must be deleted whether or not
 * decryption succeeds.
 */
package net.fentarel.defaultapps;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecryptAppTest {

    private boolean decrypt(byte[] content) throws Exception {
        File src = File.createTempFile("app", ".cpk");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(content);
        }
        boolean ok = new DecryptApp().DecryptDataFile(src.getPath(), src.getPath() + ".apk", "ITS40BR", "4001");
        // This is checked right after the call, so the source has to be gone even on failure.
        assertFalse(src.exists());
        return ok;
    }

    @Test
    public void decryptRefusesBadFilesAndDeletesThem() throws Exception {
        // The header is one byte, "APP" and four more bytes. The cases use a non-zero first byte,
        // a value of 200 in an 11-byte file, and a value of 4 where the last case uses 72.
        assertFalse(decrypt(new byte[] {'Z', 'A', 'P', 'P', 0, 0, 0, 72}));
        assertFalse(decrypt(new byte[] {0, 'A', 'P', 'P', 0, 0, 0, (byte) 200, 1, 2, 3}));
        assertFalse(decrypt(new byte[] {0, 'A', 'P', 'P', 0, 0, 0, 4, 1, 2, 3}));
        // This header has the same shape as the last case, followed by 4096 bytes of the (i * 31)
        // pattern, and the call must still return false.
        byte[] notVendors = new byte[72 + 4096];
        notVendors[1] = 'A';
        notVendors[2] = 'P';
        notVendors[3] = 'P';
        notVendors[7] = 72;
        for (int i = 8; i < notVendors.length; i++)
            notVendors[i] = (byte) (i * 31);
        assertFalse(decrypt(notVendors));
    }
}

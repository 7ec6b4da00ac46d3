package IxteNix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksum of a file, compared by Downloader with the hash of version.properties.
 */
public class CreateChecksum {

    public byte[] hash;

    /**
     * Reads the whole file into memory. IOException is thrown if it can't be read, and hash holds
     * the 16-byte MD5 digest.
     */
    public CreateChecksum(String filename) throws IOException, NoSuchAlgorithmException {
        hash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(filename)));
    }
}

package com.lib.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Stateless CRC32 helpers over a whole file or a byte array.
 */
public final class Crc32Util {
    /**
     * Reads the whole file and returns its CRC32 value. Read errors are printed
     * and the checksum of the bytes read so far is returned.
     */
    public static long checksumFile(File file) throws IOException {
        FileInputStream reader = new FileInputStream(file);
        // Reads in 64 KiB chunks; only the i bytes filled by each read are fed to the checksum.
        byte[] bytes = new byte[65536];
        CRC32 crc32 = new CRC32();
        try {
            int i;
            while ((i = reader.read(bytes)) != -1) {
                crc32.update(bytes, 0, i);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            reader.close();
        }

        return crc32.getValue();
    }

    public static long checksum(byte[] all) {
        // An empty array gives 0, the CRC32 of no bytes.
        return checksumRange(all, 0, all.length);
    }

    /**
     * offset and length must lie within the array; otherwise CRC32.update throws.
     */
    public static long checksumRange(byte[] all, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(all, offset, length);
        return crc32.getValue();
    }
}

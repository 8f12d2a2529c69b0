/*
 * Turns a packaged file into a plain file at a destination path. It reads a header that begins
 * with a magic value and a 4-byte big-endian length, then RSA-decrypts the header's 64-byte blocks
 * with a built-in public key. It checks that the model and buyer pair appears in the decrypted
 * list, AES-decrypts only the first 2048 payload bytes with a key taken from that header, and
 * compares the MD5 of the output with a digest stored there. The header state lives in static
 * fields shared by all instances, which DecryptDataFile fills in order and each call overwrites.
 * The source file is deleted on every outcome.
 */
package net.fentarel.defaultapps;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

public class DecryptApp {
    private final boolean DEBUG = false;
    
    /**
     * Each RSA block in the header decrypts to exactly 32 bytes of plaintext.
     */
    private static final int RSA_DEC_DATA_LEN = 32;
    /**
     * The size of each encrypted header block, which equals the byte length of the 512-bit modulus
     * used below.
     */
    private static final int RSA_ENC_DATA_LEN = 64;
    /**
     * The size of the payload prefix that is AES-decrypted. Bytes after it are copied unchanged.
     */
    private static final int AES_DATA_LEN = 2048;
    private static final int AES_ENC_DATA_LEN = 16;
    /**
     * A 32-byte key, so the payload prefix uses AES-256.
     */
    private static final int AES_ENC_KEY_LEN = 32;
    
    /**
     * Set by ReadFileHeader. This is the full header length, including the 8-byte preamble.
     */
    private static int mFileHeaderLength = 0;
    /**
     * The 8-byte preamble followed by the decrypted header blocks, as built by DecryptFileHeader.
     */
    private static byte[] mDecryptHeader;
    private static byte[] mFileHeader;

    /**
     * Returns true only if the magic matches and the whole declared header was read. On success it
     * fills mFileHeader and mFileHeaderLength.
     */
    private boolean ReadFileHeader(String src) {
        InputStream input = null;
        boolean is_right = false;
        byte[] buffer;
        int bytesRead = 0;
        try {
            input = new FileInputStream(src);
            buffer = new byte[8];
            bytesRead = input.read(buffer);
            
            if(bytesRead == 8)
            {
                // Magic: 0x00 'A' 'P' 'P', followed by the header length
                if(buffer[0] == 0x00 && buffer[1] == 0x41 && buffer[2] == 0x50 && buffer[3] == 0x50)
                {
                    // The header length is stored big-endian in bytes 4 to 7 and counts the 8
                    // bytes already read. A value of 2^31 or more turns negative in the int cast
                    // and is rejected below.
                    int file_head_length = (int)Byte2UInt(buffer, 4, 4);
                    // The header must cover at least the preamble and cannot be longer than the
                    // file.
                    if(file_head_length >= 8 && file_head_length <= new File(src).length())
                    {
                        // The preamble is kept at the front, so later offsets count from the start
                        // of the file.
                        mFileHeader = new byte[file_head_length];
                        System.arraycopy(buffer, 0, mFileHeader, 0, 8);
                        buffer = new byte[file_head_length-8];
                        // This is a single read. If the stream returns fewer bytes than requested,
                        // the header is rejected instead of read again.
                        bytesRead = input.read(buffer);

                        if(bytesRead == file_head_length-8) {
                            System.arraycopy(buffer, 0, mFileHeader, 8, bytesRead);
                            mFileHeaderLength = file_head_length;
                            is_right = true;
                            // The stream is closed here on success. Failure paths fall through to
                            // the close below.
                            input.close();
                            return is_right;
                        }
                        else {
                            Log.d("DecryptApp","file read length is wrong1!! " + bytesRead);
                        }
                    }
                    else {
                        Log.d("DecryptApp","Invalid head length!! " + file_head_length);
                    }
                    // A partially filled header is cleared, so later steps see it as missing.
                    if(!is_right) {
                        mFileHeader = null;                
                    }
                }
            }
            else {
                Log.d("DecryptApp","file read length is wrong2!! " + bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }        

        if(input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    private boolean DecryptFileHeader() {
        
        // The public key is built from fixed hex constants, so only headers encrypted with the
        // matching private key will decrypt.
        BigInteger modulus = new BigInteger(1, Crypt.hexStringToByteArray("A3C65686E4B05E9FC448C14218DE3F0D17E031CBEC5BB737909EA02DF21EE7ACE4950A28DD8560C121604F5F77E58F0DBACA31DDF0D07CEBD143E11F6B8320D1"));
        BigInteger publicExponent = new BigInteger(1, Crypt.hexStringToByteArray("010001"));
        PublicKey pubKey = null;
        
        byte[] buffer;
        byte[] out_buffer;
        byte[] decryptdata;

        if(mFileHeaderLength <= 0 || mFileHeader == null)
        {
            Log.d("DecryptApp","mFileHeader buffer empty or length is wrong!! ");
            return false;
        }

        // The preamble is skipped. Trailing bytes that do not fill a whole block are ignored; for
        // example, 8 + 130 bytes gives 2 blocks, and the last 2 bytes are unused.
        int block = (mFileHeaderLength-8)/RSA_ENC_DATA_LEN;

        if(block <= 0)
        {
            Log.d("DecryptApp","block size is 0");
            return false;
        }

        try {
            pubKey = Crypt.generateRsaPublicKey(modulus, publicExponent);
            buffer = new byte[RSA_ENC_DATA_LEN];
            // The output is the preamble plus 32 bytes per block. For 2 blocks that is 8 + 64 = 72
            // bytes, so the decrypted fields keep offsets counted from the file start.
            out_buffer = new byte[block * RSA_DEC_DATA_LEN + 8];
            System.arraycopy(mFileHeader, 0, out_buffer, 0, 8);

            int index = 8;
            int out_count = 8;
            
            for(int i=0;i<block;i++)
            {
                System.arraycopy(mFileHeader, index, buffer, 0, RSA_ENC_DATA_LEN);        
                decryptdata = Crypt.rsaDecrypt(buffer, pubKey);
                // Every block must decrypt to exactly 32 bytes, otherwise the whole header is
                // rejected.
                if(decryptdata != null && decryptdata.length == RSA_DEC_DATA_LEN) {
                    System.arraycopy(decryptdata, 0, out_buffer, out_count, RSA_DEC_DATA_LEN);
                    index += RSA_ENC_DATA_LEN;
                    out_count += RSA_DEC_DATA_LEN;
                }
                else {
                    Log.d("DecryptApp","decryptdata is null or length is wrong : " + (decryptdata == null ? "null" : String.valueOf(decryptdata.length)));
                    return false;
                }
            }
            // mDecryptHeader is replaced only after every block has decrypted.
            mDecryptHeader = out_buffer;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Reads 1 to 4 bytes as a big-endian unsigned value. For example, {0x00, 0x00, 0x01, 0x2C}
     * gives 300. Bad arguments or a range past the end of the array return -1.
     */
    private long Byte2UInt(byte[] data, int index, int length) {
        long ret = -1;
        
        if(data == null || index < 0 || length <= 0 || length > 4)
            return ret;
        
        if(data.length >= index + length) {
            ret = 0;
            for(int i=0;i<length;i++) {
                ret = ret * 256 + (data[index+i] & 0x000000FF);
            }
        }
        
        return ret;
    }
    
    private boolean CheckModelBuyer(String model_name, String buyer_code) {

        // The list length sits at 0x40 and 0x41, and the list starts at 0x42, so the header must
        // be longer than 0x42 bytes.
        if(mDecryptHeader == null || mDecryptHeader.length <= 0x42)
        {
            Log.d("DecryptApp","decryptheader buffer empty or length is wrong!! ");
            return false;
        }

        int buyer_list_length = (int)Byte2UInt(mDecryptHeader, 0x40, 2);

        // A zero length, or a list that would run past the decrypted header, is rejected.
        if(buyer_list_length <= 0 || mDecryptHeader.length < buyer_list_length + 0x42)
        {
            Log.d("DecryptApp","data length is wrong");
            return false;
        }
        byte[] buyer_list = new byte[buyer_list_length];
        System.arraycopy(mDecryptHeader, 0x42, buyer_list, 0, buyer_list_length);
        String bcode, mname;
        // Each entry is 36 bytes: buyer code first, model name at offset 4
        int block = buyer_list_length / 36;
        byte[] mname_byte = new byte[36];
        
        for(int i=0;i<block;i++)
        {
            // The buyer code is compared as a decimal string of its 2-byte big-endian value. The
            // bytes 0x01 0x2C must match "300".
            bcode = String.valueOf(Byte2UInt(buyer_list, i*36, 2));
            // Only 32 name bytes are copied into the 36-byte buffer, so its last 4 bytes stay
            // zero. trim then removes those and any trailing padding, since it strips characters
            // at or below U+0020.
            System.arraycopy(buyer_list, i*36 + 4, mname_byte, 0, 32);
            mname = new String(mname_byte, 0, mname_byte.length).trim();
            if(model_name.equals(mname) && buyer_code.equals(bcode))
                return true;            
        }

        Log.d("DecryptApp","Mismatch model");
        return false;
    }

    /**
     * Removes the source file. It is called on every failure and also on success.
     */
    private void DeleteTempFile(String src) {
        File iFile = new File(src);
            
        try {
            if(iFile.exists()) {
                iFile.delete();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns true only when every header check passes and the MD5 of the written output matches
     * the digest stored in the header. The steps must run in this order, because each one reads
     * the static state the previous one set.
     */
    public boolean DecryptDataFile(String src, String dest, String model_name, String buyer_code) {
        File iFile, oFile;
        InputStream input = null;
        BufferedOutputStream output = null;
        int bytesRead = 0;
        byte[] buffer;
        byte[] md5_hash = new byte[16];
        byte[] md5_sum;
        byte[] enc_key;
        long block_len;
        long apk_len;
        long fileLength;

        if(!ReadFileHeader(src))
        {
            Log.d("DecryptApp","Invalid header1!!!");
            DeleteTempFile(src);
            return false;
        }

        if(!DecryptFileHeader()) {            
            Log.d("DecryptApp","Invalid header2!!");
            DeleteTempFile(src);
            return false;
        }
        
        if(!CheckModelBuyer(model_name, buyer_code)) {
            Log.d("DecryptApp","model is not verified!!");
            DeleteTempFile(src);
            return false;
        }

        iFile = new File(src);
        if(!iFile.exists()) {
            Log.d("DecryptApp","File not found");
        }
        else {
            // The payload length stored at 0x28 must equal the file size minus the header. For
            // example, a 10,000-byte file with a 200-byte header needs 9,800.
            apk_len = Byte2UInt(mDecryptHeader, 0x28, 4);
            fileLength = iFile.length();
            
            if(apk_len != fileLength - mFileHeaderLength) {
                Log.d("DecryptApp","data length is invalid");
                DeleteTempFile(src);
                return false;
            }
        }
        
        oFile = new File(dest);        
        try {
            // The output is made world-readable and writable only by its owner. createNewFile does
            // nothing if the file already exists.
            oFile.createNewFile();            
            oFile.setReadable(true,false);
            oFile.setWritable(true,true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        enc_key = new byte[AES_ENC_KEY_LEN];
        // The AES key is the 32 bytes at offset 0x08 of the decrypted header, directly after the
        // preamble.
        System.arraycopy(mDecryptHeader, 0x08, enc_key, 0, AES_ENC_KEY_LEN);
        try {
            input = new FileInputStream(src);
            output = new BufferedOutputStream(new FileOutputStream(dest));
            buffer = new byte[AES_DATA_LEN];
            byte[] enc_buf = new byte[AES_ENC_DATA_LEN];

            // The header is skipped, so the reads below start at the payload.
            input.skip(mFileHeaderLength);
            // Only the first block of the payload is encrypted; the rest is copied as is
            bytesRead = input.read(buffer);
            // The first read must return the full 2048 bytes. A shorter payload, or a short read,
            // fails the whole decryption.
            if(bytesRead == AES_DATA_LEN) {
                for(int i=0;i<(AES_DATA_LEN/AES_ENC_DATA_LEN);i++) {
                    System.arraycopy(buffer, i*AES_ENC_DATA_LEN, enc_buf, 0, AES_ENC_DATA_LEN);
                    // A null iv selects ECB without padding, so each 16-byte block is decrypted on
                    // its own. The 2048 bytes take 128 calls, and each result is written back in
                    // place.
                    enc_buf = Crypt.aesDecrypt(enc_buf, enc_key, null);
                    if(enc_buf != null && enc_buf.length == AES_ENC_DATA_LEN)
                        System.arraycopy(enc_buf, 0, buffer, i*AES_ENC_DATA_LEN, AES_ENC_DATA_LEN);
                    else 
                    {
                        input.close(); 
                        output.close();
                        oFile.delete();
                        DeleteTempFile(src);
                        return false;
                    }
                }
            }
            else {
                input.close();
                output.close();
                oFile.delete();
                DeleteTempFile(src);
                return false;
            }
            output.write(buffer, 0, bytesRead);            
            output.flush();

            // The rest of the payload is copied unchanged, chunk by chunk.
            while((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
                output.flush();
            }
            input.close();
            output.close();

        }
        catch(IOException e) {
            // After an I/O error the output is deleted. The digest step below then finds no file,
            // and the method returns false.
            oFile.delete();
            e.printStackTrace();
        }

        try {
            if(input != null)
                input.close();
            if(output != null)
                output.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        // The expected MD5 is the 16 bytes at 0x2C of the decrypted header.
        System.arraycopy(mDecryptHeader, 0x2C, md5_hash, 0, 16);
        oFile = new File(dest);
        if(oFile.exists())
        {
            buffer = new byte[1024];
            block_len = (long) oFile.length() / 1024;
            if(oFile.length() % 1024 > 0)
                block_len++;
            try {
                InputStream input2 = new FileInputStream(dest);
                MessageDigest md = MessageDigest.getInstance("MD5");
                while((bytesRead = input2.read(buffer)) > 0) {                    
                    md.update(buffer, 0, bytesRead);
                }

                md5_sum = md.digest();
                // On a match the output is kept and only the source is removed.
                if(md.digest().length == 16 && Arrays.equals(md5_sum, md5_hash))
                {
                    input2.close();

                    DeleteTempFile(src);
                    return true;
                }
                else {
                    input2.close();
                    oFile.delete();
                    DeleteTempFile(src);
                    return false;
                }
            } catch (Exception e) {                                
                // If the hash step throws, the output is deleted, and execution falls through to
                // remove the source and return false.
                oFile.delete();
            }            
        }

        DeleteTempFile(src);

        return false;
    }
}

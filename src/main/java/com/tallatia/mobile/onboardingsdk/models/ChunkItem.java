/*
 * Reads a file fully into memory, Base64-encodes it and hashes the Base64 text with SHA-256. It
 * then splits that text into chunks of 102,400 bytes, each with its own SHA-256 hash.
 * generateChunkItem fills every field of the item, and chunkMessage does the splitting. The chunk
 * list and hash list run in parallel, so the hash at position i belongs to the chunk whose index
 * is i.
 */
package com.tallatia.mobile.onboardingsdk.models;

import com.tallatia.mobile.datasdk.utils.AndroidDataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ChunkItem {
    private int fileToChunkLength;
    private String fileToChunkBase64;
    private String fileToChunkBase64Hash;
    private ArrayList<Chunk> chunkArrayList;
    private ArrayList<String> hashArrayList;

    public int getFileToChunkLength() {
        return fileToChunkLength;
    }

    public void setFileToChunkLength(int fileToChunkLength) {
        this.fileToChunkLength = fileToChunkLength;
    }

    public String getFileToChunkBase64() {
        return fileToChunkBase64;
    }

    public void setFileToChunkBase64(String fileToChunkBase64) {
        this.fileToChunkBase64 = fileToChunkBase64;
    }

    public String getFileToChunkBase64Hash() {
        return fileToChunkBase64Hash;
    }

    public void setFileToChunkBase64Hash(String fileToChunkBase64Hash) {
        this.fileToChunkBase64Hash = fileToChunkBase64Hash;
    }

    public ArrayList<Chunk> getChunkArrayList() {
        return chunkArrayList;
    }

    public void setChunkArrayList(ArrayList<Chunk> chunkArrayList) {
        this.chunkArrayList = chunkArrayList;
    }

    public ArrayList<String> getHashArrayList() {
        return hashArrayList;
    }

    public void setHashArrayList(ArrayList<String> hashArrayList) {
        this.hashArrayList = hashArrayList;
    }

    /**
     * Any exception is printed and thrown on as an IOException, so no item is returned without
     * its chunk and hash lists.
     */
    public static ChunkItem generateChunkItem(String filePath) throws IOException {
        final ChunkItem chunkItem = new ChunkItem();
        File file = new File(filePath);
        //convert file into array of bytes
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // The length is cast to int, so the byte array size and the stored length both rely on
            // the file fitting in an int.
            int fileLength = (int)file.length();
            byte[] bytes = new byte[fileLength];
            fileInputStream.read(bytes, 0, bytes.length);
            fileInputStream.close();

            String fileToBase64 = AndroidDataUtils.base64encode(bytes);
            // The full hash and every chunk hash are taken over Base64 text, not raw bytes, so a
            // receiver checks them against the same encoded form.
            String fileToBase64Hash = AndroidDataUtils.sha256(fileToBase64);

            chunkItem.setFileToChunkBase64(fileToBase64);
            chunkItem.setFileToChunkBase64Hash(fileToBase64Hash);
            chunkItem.setFileToChunkLength(fileLength);

            //create chunks list
            int kb = 1024; // file chunk size of 100 KB
            // 1024 × 100 = 102,400 bytes per chunk.
            int chunkSize = kb * 100;
            // Base64 output is all ASCII, one byte per character, so splitting on byte boundaries
            // never cuts a character. Each chunk decodes back to exactly its slice of the text.
            ArrayList<String> chunkList = chunkMessage(fileToBase64, chunkSize);

            ArrayList<Chunk> chunkModelList = new ArrayList<>();
            ArrayList<String> hashList = new ArrayList<>();

            for (int i=0; i<chunkList.size(); i++){
                String current_chunk_hash = AndroidDataUtils.sha256(chunkList.get(i));

                final Chunk chunk = new Chunk();
                // Indexes are decimal strings starting at "0", in the order the chunks appear in
                // the text.
                chunk.setChunkIndex(String.valueOf(i));
                chunk.setChunkData(chunkList.get(i));

                chunkModelList.add(chunk);
                hashList.add(current_chunk_hash);
            }
            chunkItem.setChunkArrayList(chunkModelList);
            chunkItem.setHashArrayList(hashList);

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
        return chunkItem;
    }

    /**
     * Splits the message into pieces of at most chunkSize bytes. A message of at most chunkSize
     * bytes, including an empty one, comes back as one element.
     */
    private static ArrayList<String> chunkMessage(String message, int chunkSize) throws Exception {
        ArrayList<String> strings = new ArrayList<>();

        // Get length of message in bytes
        byte[] buffer;
        int bufLength;
        long fileSizeInBytes = message.getBytes().length;
        // Split the message whenever its size > chunk size
        if(fileSizeInBytes > chunkSize){
            buffer = new byte[chunkSize];
            bufLength = buffer.length;
            long remain = message.getBytes().length;
            ByteArrayInputStream fin = new ByteArrayInputStream(message.getBytes());

            // With 250,000 bytes and a chunk size of 102,400: the reads give 102,400, then
            // 102,400, leaving 45,200, which shrinks bufLength to 45,200. The next read takes the
            // rest, and then read returns -1 at end of stream. A message that is an exact multiple
            // ends the same way once remain reaches 0.
            while((bufLength = fin.read(buffer, 0, bufLength)) != -1){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(buffer,0,bufLength);
                //Convert to String and store it in arraylist;
                strings.add(out.toString("UTF-8"));
                remain = remain - bufLength;
                if(remain <= bufLength){
                    bufLength = (int)remain;
                }
            }
        }else{
            //If message size <= chunk size
            strings.add(message);
        }
        return strings;
    }
}

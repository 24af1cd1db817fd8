/*
 * Finds and decodes records stored in numbered data files under a base folder. Index lookups, by
 * string key, int key or a tree of keys, go through IndexSearcher and yield a tree whose values
 * are int arrays holding a packed location. fetchRecords turns such a tree into decoded records
 * and reads a file in one pass while locations follow each other. A second path, loadKeys followed
 * by readRecords, keeps a static in-memory key and offset table and reads a run of records from
 * one offset onward. The static table is shared by every instance.
 */
package app.util;

import app.log.Log;
import app.index.IndexCursor;
import app.index.IndexSearcher;
import app.index.IntKey;
import app.index.StringKey;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The RecordIndex class reads records from the cache files, using their index files to find them.
 */
public final class RecordIndex {

    /**
     * Parallel arrays filled by loadKeys. keys is binary searched by readRecords, so it must be in
     * ascending order. offsets holds the packed location for the key at the same index.
     */
    private static int[] keys;
    private static int[] offsets;
    /**
     * Number of loaded entries. While it is 0, readRecords falls back to the int index file.
     */
    public static int count = 0;

    /**
     * Looks up the records indexed under a name and decodes them.
     *
     * @param indexCodec
     *            the codec whose name selects the index files
     * @param recordCodec
     *            the codec used to decode the records
     * @param basePath
     *            the folder holding the index and record files
     * @param indexName
     *            the name to look up in the index
     * @param signature
     *            passed on to the index search
     *
     * @return the decoded records
     */
    public final IntTree queryByName(Codec indexCodec, Codec recordCodec, String basePath, String indexName, int indexIndex, int top, int signature) {
        // The index file name uses index number 0. Matches are decoded in the order the search
        // returns them and stored under keys 0, 1, 2 and so on.
        return fetchRecords(recordCodec, basePath, loadIndexFile(indexCodec, basePath, indexName, 0, 1, signature), null);
    }

    /**
     * The indexIndex argument is the int key searched for in index file <codecName>I0-0.
     */
    public final IntTree queryByIndex(Codec indexCodec, Codec recordCodec, String basePath, int indexIndex, int bottom, int top, int skip) {
        return fetchRecords(recordCodec, basePath, loadIndexRange(indexCodec, basePath, indexIndex, 0, 1), null);
    }

    /**
     * All keys of indexTree are searched in one pass over index file I0, then the matches are
     * decoded.
     */
    public final IntTree queryByTree(Codec indexCodec, Codec recordCodec, String basePath, IntTree indexTree, int top, int bottom, int skip) {
        return fetchRecords(recordCodec, basePath, loadIndexTree(indexCodec, basePath, indexTree, 0, 1), null);
    }

    /**
     * Decodes the record at each location in results, in iterator order. Each record goes to
     * listener if one is given; otherwise it is stored under keys 0, 1, 2 and so on of the
     * returned tree, which stays empty in listener mode.
     */
    public static IntTree fetchRecords(Codec codec, String basePath, IntTree results, ResultListener listener) {
        int streamPosition = 0;
        int totalCount = 0;
        int endOffset = -1;
        int currentFolderNumber = -1;
        ReadAheadStream readAhead = null;
        IntTree records = new IntTree();

        int nresults = 0;

        // Null or empty match sets give an empty tree without opening any file. This also covers
        // the null that the index loaders return for a missing index file.
        if (results == null) {
            return records;
        }

        Cursor iter;

        if (!(iter = results.iterator()).hasNext()) {
            return records;
        }

        try {
            while (iter.hasNext()) {
                int[] next = (int[]) iter.next();

                int location = next[0];

                // A location packs the byte offset within its file in the low bits and the data
                // file number in the high bits.
                int segStart = CacheFiles.getLowBits(location);

                int folderNumber = CacheFiles.getHighBits(location);

                // the record lies further on in the file that is already open
                if (folderNumber == currentFolderNumber && segStart >= endOffset) {
                    // Read past only the gap after the previous record. Example: a record at 100
                    // that decodes 40 bytes sets endOffset to 140, so a next record at 160 skips
                    // 20 bytes. An offset earlier than endOffset falls through and reopens the
                    // file.
                    byte[] offset = new byte[segStart - endOffset];

                    readAhead.read(offset, 0, offset.length);

                    Codec record = codec.newInstance();

                    int length = record.decode(readAhead);

                    // decode's return value is taken as the record's byte length, so endOffset is
                    // the file position just after it.
                    endOffset = segStart + length;

                    if (listener != null) {
                        listener.onResult(record);
                    } else {
                        records.put(nresults++, record);
                    }

                    continue;
                }

                // For a different file, or an offset already passed, open
                // <basePath>/<codecName><fileNumber> afresh and skip from its start.
                String recordPath = new StringBuffer(String.valueOf(basePath)).append("/").append(codec.getName()).append(folderNumber).toString();

                if (readAhead != null) {
                    readAhead.close();
                }

                InputStream stream = CacheFiles.openStream(recordPath);

                readAhead = new ReadAheadStream(stream);
                readAhead.read(new byte[segStart], 0, segStart);

                Codec record = codec.newInstance();

                int length = record.decode(readAhead);

                endOffset = segStart + length;

                if (listener != null) {
                    listener.onResult(record);
                } else {
                    records.put(nresults++, record);
                }

                // Remember which file is open so the next location can reuse the stream.
                currentFolderNumber = folderNumber;
            }

            readAhead.close();
        } catch (IOException e) {
            Log.error(new StringBuffer("Exception ").append(e.getMessage()).toString());
        }

        return records;
    }

    public static void loadKeys(Codec codec, String basePath, int flags) {
        InputStream input = null;
        // The table file is <basePath>/<codecName>Io0. It holds an int count followed by that many
        // pairs of int key and int offset, read big-endian by DataInputStream.
        String keysPath = new StringBuffer(String.valueOf(basePath)).append("/").append(codec.getName()).append("Io").append(0).toString();

        try {

            // If the file is missing, the method returns without touching the existing table.
            if ((input = CacheFiles.openStream(keysPath)) == null) {
                Log.warn("Null object retrieved", null);

                return;
            }

            int length = 0;

            DataInputStream dataInput = new DataInputStream(input);
            count = length = dataInput.readInt();

            keys = new int[length];
            offsets = new int[length];

            for (int pos = 0; pos < count; pos++) {
                keys[pos] = dataInput.readInt();
                offsets[pos] = dataInput.readInt();
            }

            input.close();
        } catch (IOException e) {
            Log.error(new StringBuffer("Exception ").append(e.getMessage()).toString());
        }
    }

    /**
     * Starting at the location found for superTileHash, decodes records into results keyed by each
     * record's getKey(0). Returns the number decoded; a repeated key replaces the earlier entry
     * but is still counted.
     */
    public final int readRecords(Codec codec, String basePath, int superTileHash, int startKey, int superthresholdtile, int tileThreshold,
            IntTree results) {
        int folderNumber = 0;
        int endOffset = 0;
        int segStart = 0;
        Codec record = null;
        int nresults = 0;
        int superaddress = 0;

        int currentSeg = 0;
        int offset = -1;

        // looks up the supertile offset for this hash in the loaded keys
        if (codec.getName() == "SuperTiles" && currentSeg == 0 && count > 0) {
            int low = 0;
            int high = count - 1;
            int middle = 0;
            int probe = 0;
            boolean found = false;
            int key = superTileHash;

            // note: binary search
            while (!found) {
                // high is set to middle rather than middle - 1, and the loop ends when the range
                // is one slot and probe still differs. Example: with keys {10, 20, 30} and key 25,
                // middle 1 gives 20 and low becomes 2. Then middle 2 gives 30 with high equal to
                // low, so the loop stops; 30 differs from 25 and offset becomes -1.
                middle = low + ((high - low) >> 1);

                if ((probe = keys[middle]) == key) {
                    found = true;
                } else if (high > low) {

                    if (probe > key) {
                        high = middle;
                    } else {
                        low = middle + 1;
                    }
                } else {
                    found = true;
                }
            }

            // On a miss, offset stays -1, nothing is read and 0 is returned.
            if (probe != key) {
                System.out.println(new StringBuffer("Record ").append(key).append("not found").toString());
                offset = -1;
            } else {
                offset = offsets[middle];
            }
        } else {
            // Without the table, take the first match for the hash from index file
            // <codecName>I0-0. Its first element is the packed location, and no match gives -1.
            int[] next = (int[]) loadIndexRange(codec, basePath, superTileHash, currentSeg, 1).firstValue();

            offset = (next != null) ? next[0] : -1;
        }

        try {
            if (offset >= 0) {
                // the offset packs the file number and the start position inside that file
                segStart = CacheFiles.getLowBits(offset);
                folderNumber = CacheFiles.getHighBits(offset);

                String recordPath = new StringBuffer(String.valueOf(basePath)).append("/").append(codec.getName())
                        .append(folderNumber).toString();

                InputStream stream = CacheFiles.openStream(recordPath);

                if (stream != null) {
                    // readFully skips exactly segStart bytes from the file start to reach the
                    // first record.
                    new DataInputStream(stream).readFully(new byte[segStart]);
                }

                // Stops after 1024 records, or once a decoded record's first key reaches
                // superthresholdtile. That last record is stored before the break.
                while (stream != null && nresults < 1024 && (record == null || record.getKey(0) < superthresholdtile)) {
                    record = codec.newInstance();

                    // the current file is exhausted, go on with the next one
                    if (record.decode(stream) == 0) {
                        // The same record object is decoded again from the start of the next
                        // numbered file.
                        stream.close();
                        folderNumber++;

                        recordPath = new StringBuffer(String.valueOf(basePath)).append("/").append(codec.getName())
                                .append(folderNumber).toString();

                        stream = CacheFiles.openStream(recordPath);

                        record.decode(stream);
                    }

                    // Keyed by the record's own first key, not by its position in the run.
                    results.put(record.getKey(0), record);
                    nresults++;

                    if (record.getKey(0) >= superthresholdtile) {
                        break;
                    }
                }

                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException e) {
            Log.error(new StringBuffer("Exception ").append(e.getMessage()).toString());
        }

        return nresults;
    }

    /**
     * Searches the string-key index <rootPath>/<codecName>S<indexIndex>-0 for key, and
     * IndexSearcher.countMatches fills the returned tree. Returns null when the file cannot be
     * opened, and whatever was gathered if an IOException occurs.
     */
    private static IntTree loadIndexFile(Codec indexCodec, String rootPath, String key, int indexIndex, int filePosition, int indexCount) {
        InputStream indexStream;
        IntTree records = new IntTree();

        DataInputStream cache = null;
        ReadAheadStream input = null;

        indexStream = null;

        String indexBase = new StringBuffer(String.valueOf(rootPath)).append("/").append(indexCodec.getName()).append("S").append(indexIndex).toString();

        try {
            String indexPath = new StringBuffer(String.valueOf(indexBase)).append("-0").toString();

            if ((indexStream = CacheFiles.openStream(indexPath)) == null) {
                Log.warn("Could not open index file", null);

                return null;
            }

            cache = new DataInputStream(indexStream);
            input = new ReadAheadStream(cache);

            IndexSearcher indexSearcher = new IndexSearcher(30);
            indexSearcher.countMatches(input, new StringKey(key), records, filePosition, indexCount, 0, indexBase);

            indexStream.close();
        } catch (IOException e) {
            Log.error(new StringBuffer("Exception ").append(e.getMessage()).toString());
        }

        return records;
    }

    /**
     * One codec names both the index file and the record files, and matches are passed to listener
     * when one is given. An empty key tree returns an empty result before any file is opened.
     */
    public final IntTree fetchByTree(Codec codec, String rootPath, IntTree indexTree,
            int filePosition, int indexType, ResultListener listener) {
        IntTree result = new IntTree();

        if (indexTree.isEmpty()) {
            System.out.println("Empty tree");
            result = new IntTree();

            return result;
        }

        result = fetchRecords(codec, rootPath, loadIndexTree(codec, rootPath, indexTree,
                0, 1), listener);

        return result;
    }

    /**
     * Looks up a single int key in <rootPath>/<codecName>I<indexIndex>-0 with keyType 1. Returns
     * null if the file is missing.
     */
    private static IntTree loadIndexRange(Codec indexCodec, String rootPath, int key, int indexIndex, int filePosition) {
        InputStream indexStream = null;
        IntTree records = new IntTree();

        DataInputStream dataInput = null;
        ReadAheadStream input = null;

        indexStream = null;

        String indexBase = new StringBuffer(String.valueOf(rootPath)).append("/").append(indexCodec.getName()).append("I").append(indexIndex).toString();

        try {
            String indexPath = new StringBuffer(String.valueOf(indexBase)).append("-0").toString();

            if ((indexStream = CacheFiles.openStream(indexPath)) == null) {
                Log.warn("Could not open index file", null);

                return null;
            }

            dataInput = new DataInputStream(indexStream);
            input = new ReadAheadStream(dataInput);

            IndexSearcher indexSearcher = new IndexSearcher(30);

            indexSearcher.keyType = 1;
            indexSearcher.traverse(input, new IntKey(key), records, filePosition, 0, indexBase);
        } catch (IOException e) {
            Log.error(new StringBuffer("Exception ").append(e.getMessage()).toString());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }

                if (dataInput != null) {
                    dataInput.close();
                }

                if (indexStream != null) {
                    indexStream.close();
                }
            } catch (Exception e) {
            }
        }

        return records;
    }

    private static IntTree loadIndexTree(Codec indexCodec, String rootPath, IntTree indexTree, int indexIndex, int filePosition) {
        IntTree records;
        InputStream indexStream;

        NodeIterator iterator = indexTree.iterator();

        if (!iterator.hasNext()) {
            return null;
        }

        DataInputStream cache = null;
        ReadAheadStream input = null;

        indexStream = null;

        String indexBase = new StringBuffer(String.valueOf(rootPath)).append("/").append(indexCodec.getName()).append("I").append(indexIndex).toString();

        try {
            String indexPath = new StringBuffer(String.valueOf(indexBase)).append("-0").toString();

            if ((indexStream = CacheFiles.openStream(indexPath)) == null) {
                Log.warn("Could not open index file", null);

                return null;
            }

            cache = new DataInputStream(indexStream);
            input = new ReadAheadStream(cache);

            IndexSearcher indexSearcher = new IndexSearcher(30);

            indexSearcher.keyType = 1;

            IndexCursor cursor = new IndexCursor(input, iterator, filePosition, indexBase);
            indexSearcher.search(cursor);

            input.close();
            indexStream.close();

            records = cursor.output;
        } catch (IOException e) {
            Log.error(new StringBuffer("Exception ").append(e.getMessage()).toString());

            records = null;
        }

        return records;
    }
}

package app.gps.nmea;

/**
 * Provides a parser for NMEA data.
 *
 * <p>Usage:</p>
 * <pre>
 * 1. feed the data using {@link #feed}
 * 2. get a new fix using {@link #getFix}.
 *    This method will return <code>null</code> if 
 *    no data is available. 
 * 3. repeat with other input
 * </pre>
 **/
public final class NmeaParser {

    /** Input buffer */
    private byte[] buffer;

    /** Points to where the next bytes from a feed are stored */
    private int length;

    /** Used to change the fix data in parseSentence 
         methodes -- do not touch otherwise */
    private NmeaData currentFix;

    /** Stores the final current fix */
    private NmeaData latestFix;

    /** 
     * Creates a new parser instance
     **/
    public NmeaParser() {
        // 2048 bytes of input are buffered; feed starts over at position 0 when a chunk would fill
        // it.
        buffer = new byte[2048];
        length = 0;
        currentFix = null;
        latestFix = null;
        currentFix = new NmeaData();
    }

    /**
     * Resets the parser, so that no leftovers of 
     * previous feeds exist.
     **/
    public void reset() {
        length = 0;
    }

    
    /** 
     * Feeds a chunk of NMEA data to the parser.
     *
     * @param data NMEA data
     * @param chunkSize number of bytes to take from data
     * @return Bitmask describing which of the sentence 
     * were parsed: <p>{@link #GGA}, {@link #RMC}, {@link #GSA}</p>
     * 
     **/
    public int feed(byte[] data, int chunkSize) {
        // Buffered bytes are dropped when the chunk would reach the end. Example: length 2000 and
        // chunkSize 48 give 2048, so the chunk is stored from 0.
        if(length + chunkSize >= buffer.length) { length = 0; }
        
        int idx = 0;
        // Only the last buffer.length bytes of an oversized chunk are kept. Example: chunkSize
        // 3000 gives idx 952 and copies 2048 bytes.
        if(chunkSize > buffer.length) {
            idx = chunkSize - buffer.length;
            chunkSize -= idx;
        }
   
        System.arraycopy(data, idx, buffer, length, chunkSize);
        length += chunkSize;

        return parseBuffer();
    }

    /**
     * Distinct bits, so results can be ORed; all three together give 7.
     */
    private final static short GGA = 2;
    private final static short RMC = 1;
    private final static short GSA = 4;

    /*
     * Parses the buffered sentences from the newest to the oldest and
     * keeps an incomplete trailing sentence for the next feed.
     */
    private int parseBuffer() {
        int flags = 0;
        String nmeaType;
        int i;

        // Below 40 buffered bytes nothing is parsed and the buffer is kept for the next feed.
        if(length < 8 * 5) {
            // Not enough data buffered yet
            return 0; 
        }
        
        int startIndex = -1;
        boolean first = true;
        int maxPos = length - 1;
        // Scanning from the end finds the newest sentence of each type first; the flag checks then
        // skip older sentences of the same type.
        for(i = maxPos; i > 0;) {

            // Hunt backwards for $ delimiter
            int sentence = i;
            while(sentence >= 0 && buffer[sentence] != '$') --sentence;
            if(sentence < 0) break;
            
            int newline = indexOf(buffer, (byte) '\n', sentence, length);
            
            // A '$' with no newline after it is incomplete. Only the last one, met on the first
            // pass, is kept as leftover.
            if(newline == -1) { 
                if(first)
                    startIndex = sentence;

                i = sentence - 1;
            } else {
                int comma = indexOf(buffer, (byte) ',', sentence, newline);
                // The newline must lie before the '$' found on the previous pass; otherwise this
                // sentence was cut off by a later one and is skipped.
                if(comma != -1 && newline <= i) {
                    try {
                        // The type is the text from '$' up to the first comma, such as "$GPRMC".
                        nmeaType = new String(buffer, sentence, comma - sentence);
                        if(nmeaType.equals("$GPRMC") && (flags & RMC) == 0) {
                            flags |= parseSentence(buffer, sentence, newline, RMC);
                        } else if(nmeaType.equals("$GPGGA") && 
                                  (flags & GGA) == 0) {
                                flags |= parseSentence(buffer, sentence, newline, GGA);
                        } else if(nmeaType.equals("$GPGSA") && 
                                  (flags & GSA) == 0) {
                                flags |= parseSentence(buffer, sentence, newline, GSA);
                        }
                    } catch(Throwable t) {
                        length = 0;
                        return flags;
                    }
                    
                    i = sentence - 1;
                    
                    // Once all three types are found, older sentences are not examined.
                    if(flags == (RMC | GGA | GSA)) break;
                } else {
                    i = sentence - 1;
                }
            }
            first = false;
        } 

        // With no incomplete sentence everything is consumed. Otherwise the tail moves to the
        // front: length 500 and startIndex 460 leave 40 bytes.
        if(startIndex < 0) {
            length = 0;
        } else {
            // Copy left-over
            length -= startIndex;
            System.arraycopy(buffer, startIndex, buffer, 0, length);
        }

        if(flags != 0) { 
            // Found at least one sentence! Update fix and create a new data record
            setFix(currentFix);
            currentFix = new NmeaData(currentFix);
        }
        
        return flags;
    }

    /**
     * Returns the first index of c in [start, length), or -1.
     */
    private static int indexOf(byte[] buf, byte c, int start, int length) {
        for(int i = start; i < length; ++i) {
            if(buf[i] == c) return i;
        }
        return -1;
    }

    /** 
     * Gets the current fix.
     *
     * @return <code>null</code> if no data is availble yet.
     **/
    public synchronized NmeaData getFix() { return this.latestFix; }

    /**
     * Synchronized like getFix, so a reader on another thread sees the latest published record.
     */
    private synchronized void setFix(NmeaData fix) { 
        this.latestFix = fix; 
    }

    /**
     * Returns type when the checksum matches and 0 otherwise. Sentences longer than 128 bytes are
     * rejected.
     */
    private short parseSentence(byte[] buffer, int pos, int end, short type) {
        int start = 0;
        short field = 0;
        int checksum;
        int tstChecksum;
        NmeaFieldSink sink;
        
        checksum = 0;
        tstChecksum = 0;

        int sentenceLength = end - pos;
        if(sentenceLength > 128) return 0;


        switch(type) {
        case RMC: {
            sink = new RmcFields();
        } break;
        case GGA: {
            sink = new GgaFields();
        } break;
        case GSA: {
            sink = new GsaFields();
        } break;
        // parseBuffer passes only RMC, GGA or GSA, so sink is set for every call made here.
        default:
            sink = null;
            break;
        }
        
        // The checksum is the XOR of every byte between '$' and '*', commas included. Each comma
        // ends a field and '*' ends the last one.
        for(int i = pos; i < end; ++i) {
            byte c = buffer[i];
            if(c == '$') continue;
            if(c == '*') {
                sink.setField(field, buffer, start, i - start);
                try {
                    // Two hex digits follow '*'; for example "4F" gives 79.
                    String str = new String(buffer, i+1, 2); 
                    tstChecksum = Integer.valueOf(str, 16).intValue();
                    break;
                } catch(NumberFormatException nfe) {
                    return 0;
                }
            } else {
                checksum ^= c;
                if(c == ',') {
                    sink.setField(field, buffer, start, i - start);
                    ++field;
                    start = i + 1;
                }
            }
        }
        
        // Without a '*' the expected value stays 0, so such a sentence passes only if its XOR is
        // 0.
        if(checksum == tstChecksum) {
            sink.copyTo(currentFix);
            return type;
        }
        else
            return 0;
    }

}

/*
 * Keeps an in-memory list of points of interest around the current position. load re-queries once
 * the position has moved more than 500 units, asking RecordIndex for PoiTile records over a
 * 2000-unit box and passing itself as the ResultListener so onResult parses each tile. Files named
 * in customPoiTypes are then read with PoiRecord. Records go through addRecord into a flat int
 * array of x, y and category triples with an optional parallel names array, which getRecord reads
 * back by position.
 */
package app.gps.track;

import app.ui.AppConfig;
import app.util.ByteBuffer;
import app.util.CacheFiles;
import app.util.Codec;
import app.util.RecordIndex;
import app.util.ResultListener;

import java.io.InputStream;

public final class PoiLoader implements ResultListener {

    /**
     * Center of the last load; null forces the next load to re-query.
     */
    private MapPoint lastLocation;
    private int[] records = null;
    private String[] names = null;
    public int count = 0;
    private static int fieldsPerRecord = 3;
    private static int growStep = 20;
    private static boolean wantNames = false;

    public final void reset() {
        lastLocation = null;
    }

    public final void load(MapPoint mp) {
        // Small moves keep the current list; reset clears lastLocation to force a reload.
        boolean reload = lastLocation == null || mp.distanceTo(lastLocation) > 500;
        if (!reload) {
            return;
        }
        MapPoint center = mp;
        PoiLoader loader = this;
        wantNames = AppConfig.namesEnabled();
        loader.lastLocation = center;
        // Resetting count makes new records overwrite the existing arrays from the start.
        loader.count = 0;
        RecordIndex builder = new RecordIndex();
        builder.fetchByTree(new PoiTile(), AppConfig.getIndexFile(), center.boxAround(2000), 0, 1, loader);
        loader = this;
        if (AppConfig.customPoiTypes != null) {
            int i = 0;
            String ttName = CacheFiles.getSemicolonField(AppConfig.customPoiTypes, 0);
            // customPoiTypes is a semicolon-separated list of file names under rootPath plus
            // TTPOI/. A missing file gives a null stream and is skipped, and records from these
            // files are added without the distance filter.
            while (ttName != null) {
                String ttFile = AppConfig.rootPath + "TTPOI/" + ttName;
                PoiLoader target = loader;
                PoiRecord record = new PoiRecord();
                System.out.println("Loading TT POI " + ttFile);
                InputStream ins = CacheFiles.openFileStream(ttFile);
                boolean eof = ins == null;
                // readNext returns true at any tag other than 2, including -1 at end of stream,
                // which ends the file. One PoiRecord is reused because addRecord copies its
                // fields.
                while (!eof) {
                    eof = record.readNext(ins);
                    if (!eof) {
                        target.addRecord(record.x, record.y, record.category, record.name, wantNames);
                    }
                }
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (Exception e) {
                }
                i++;
                ttName = CacheFiles.getSemicolonField(AppConfig.customPoiTypes, i);
            }
        }
    }

    public final PoiRecord getRecord(int position, boolean name) {
        PoiRecord record = new PoiRecord();
        try {
            if (records == null) {
                return null;
            }
            if (records.length <= position * fieldsPerRecord) {
                return null;
            }
            // Position p occupies records[3p] to records[3p + 2]; position 2 reads offsets 6, 7
            // and 8.
            int offset = position * fieldsPerRecord;
            record.x = records[offset];
            offset++;
            record.y = records[offset];
            offset++;
            record.category = (short) records[offset];
            if (name && names != null) {
                record.name = names[position];
            }
        } catch (Exception e) {
            return null;
        }
        return record;
    }

    private void addRecord(int x, int y, int category, String name, boolean withName) {
        // Allocates room for 20 records when nothing exists yet, or when names are wanted but the
        // names array is missing or shorter than the record capacity.
        if (records == null || withName && (names == null || names.length < records.length / fieldsPerRecord)) {
            records = new int[growStep * fieldsPerRecord];
            if (withName) {
                names = new String[records.length / fieldsPerRecord];
            }
        }
        count++;
        // count is raised first, so the array grows once it cannot hold count triples: the 21st
        // record needs 63 ints against 60, and capacity becomes 120. Names grow to match, keeping
        // existing entries.
        if (records.length < count * fieldsPerRecord) {
            PoiLoader loader = this;
            int[] grownRecords = new int[loader.records.length + fieldsPerRecord * growStep];
            System.arraycopy(loader.records, 0, grownRecords, 0, loader.records.length);
            loader.records = grownRecords;
            if (withName) {
                String[] grownNames = new String[loader.records.length / fieldsPerRecord];
                for (int j = 0; j < loader.records.length / fieldsPerRecord; j++) {
                    grownNames[j] = null;
                }
                if (loader.names != null) {
                    for (int j2 = 0; j2 < loader.names.length; j2++) {
                        grownNames[j2] = loader.names[j2];
                    }
                }
                loader.names = grownNames;
            }
        }
        int offset = (count - 1) * fieldsPerRecord;
        records[offset] = x;
        offset++;
        records[offset] = y;
        offset++;
        records[offset] = category;
        if (withName) {
            names[count - 1] = name;
        }
    }

    public final void onResult(Codec result) {
        PoiTile node = (PoiTile) result;
        PoiRecord record = new PoiRecord();
        while (!node.poiData.atEnd()) {
            // Each block in the tile buffer starts with a short that is discarded and an int
            // giving its length; records are read until fewer than 2 bytes of the block remain.
            int blockLength = node.poiData.readShort();
            blockLength = node.poiData.readInt();
            for (int end = blockLength + node.poiData.getReadPosition(); node.poiData.getReadPosition() < end - 2; ) {
                ByteBuffer data = node.poiData;
                PoiRecord entry = record;
                int skipped = 0;
                ByteBuffer reader = data;
                boolean withNames = AppConfig.namesEnabled();
                // Record header: short total length, int, short category, short, int x, int y, 18
                // bytes in all. The rest up to the recorded length is skipped, or with names
                // enabled an int and a string are read first and only the remainder is skipped.
                short recordLength = (short) reader.readShort();
                skipped = reader.readInt();
                entry.category = (short) reader.readShort();
                skipped = reader.readShort();
                entry.x = reader.readInt();
                if (entry.x == 34249839) {
                    System.out.println("Breaking");
                }
                entry.y = reader.readInt();
                entry.name = null;
                if (!withNames) {
                    reader.skipBytes(recordLength - 18);
                } else {
                    int offset = reader.getReadPosition();
                    skipped = reader.readInt();
                    entry.name = reader.readString();
                    reader.skipBytes(recordLength - 18 - reader.getReadPosition() + offset);
                }
                // Only records within 2000 units of the load center are kept, and whether names
                // are stored follows wantNames as set by load.
                if (lastLocation.distanceTo(record.x, record.y) < 2000) {
                    addRecord(record.x, record.y, record.category, record.name, wantNames);
                }
            }
        }
    }
}

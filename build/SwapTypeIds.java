/*
 * Swaps two app-package resource type ids inside an aapt-built archive and writes the archive back
 * over the same path. main stores the two ids in the static fields. It then gives resources.arsc
 * to table and each binary XML entry to xml. Both pass single ids through swap and Res_value
 * records through value. Every edit overwrites bytes in place, so no chunk changes size and each
 * entry is written back at the length it was read.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step (run by build/resources.sh): swaps two of the app package's resource type ids
 * (0x7fAA.... and 0x7fBB....) in an .ap_ that aapt made: in resources.arsc (type names, type spec
 * and type chunks, reference values, bag keys and parents) and in every compiled XML file
 * (resource map and typed attribute values).
 * Usage: java SwapTypeIds.java app.ap_ AA BB (type ids in hex)
 */
public class SwapTypeIds {
    static int a, b;

    public static void main(String[] args) throws Exception {
        a = Integer.parseInt(args[1], 16);
        b = Integer.parseInt(args[2], 16);
        // The new archive is built in memory because it replaces the input file. That file is
        // opened for writing only after every entry has been read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteBuffer data = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) {
                    table(data);
                } else if (data.limit() > 8 && data.getShort(0) == 0x0003) {
                    xml(data);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                // ZipOutputStream needs a STORED entry's size and CRC before its data, so both are
                // recomputed from the edited bytes. Other entries are compressed again.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data.array());
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.limit());
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                zip.write(data.array());
                zip.closeEntry();
            }
        }
        try (FileOutputStream file = new FileOutputStream(args[0])) {
            out.writeTo(file);
        }
    }

    /**
     * With a = 2 and b = 5, 0x7f020003 becomes 0x7f050003 and back again. Ids outside package
     * 0x7f, such as 0x01020003, and ids of other types come back unchanged.
     */
    static int swap(int id) {
        int type = (id >>> 16) & 0xff;
        if ((id >>> 24) != 0x7f || (type != a && type != b)) return id;
        return (id & 0xff00ffff) | ((type == a ? b : a) << 16);
    }

    static void swapAt(ByteBuffer data, int at) {
        data.putInt(at, swap(data.getInt(at)));
    }

    /** A Res_value: references and attribute references carry ids. */
    static void value(ByteBuffer data, int at) {
        // Data types 1 and 2 are references and attribute references, and 7 and 8 are their
        // dynamic forms. Each of them keeps an id in the 4 bytes after the type byte.
        int type = data.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) swapAt(data, at + 4);
    }

    static void table(ByteBuffer data) {
        for (int chunk = data.getShort(2); chunk < data.limit(); chunk += data.getInt(chunk + 4)) {
            if (data.getShort(chunk) == 0x0200 && data.getInt(chunk + 8) == 0x7f) pkg(data, chunk);
        }
    }

    static void pkg(ByteBuffer data, int pkg) {
        // Offset 268 comes after the 8-byte chunk header, the 4-byte id and the 256-byte name. It
        // holds where the type-name string pool starts.
        int typeStrings = pkg + data.getInt(pkg + 268);
        int offsets = typeStrings + data.getShort(typeStrings + 2);
        // Type ids count from 1 and strings from 0, so ids 2 and 5 swap the offsets of strings 1
        // and 4, trading the two type names.
        int first = data.getInt(offsets + 4 * (a - 1));
        data.putInt(offsets + 4 * (a - 1), data.getInt(offsets + 4 * (b - 1)));
        data.putInt(offsets + 4 * (b - 1), first);
        int end = pkg + data.getInt(pkg + 4);
        for (int chunk = pkg + data.getShort(pkg + 2); chunk < end; chunk += data.getInt(chunk + 4)) {
            short type = data.getShort(chunk);
            if (type != 0x0201 && type != 0x0202) continue;
            int id = data.get(chunk + 8) & 0xff;
            if (id == a || id == b) data.put(chunk + 8, (byte) (id == a ? b : a));
            if (type == 0x0201) entries(data, chunk);
        }
    }

    static void entries(ByteBuffer data, int chunk) {
        int count = data.getInt(chunk + 12);
        int start = chunk + data.getInt(chunk + 16);
        int offsets = chunk + data.getShort(chunk + 2);
        for (int i = 0; i < count; i++) {
            int offset = data.getInt(offsets + 4 * i);
            if (offset == -1) continue;
            int entry = start + offset;
            int size = data.getShort(entry) & 0xffff;
            // Flag bit 1 marks a bag. A plain entry's Res_value follows its header directly, at
            // entry + size.
            if ((data.getShort(entry + 2) & 0x0001) == 0) {
                value(data, entry + size);
                continue;
            }
            // A bag keeps its parent id at offset 8 and its map count at 12. Each 12-byte map is
            // an attribute id followed by a Res_value.
            swapAt(data, entry + 8);
            int mapCount = data.getInt(entry + 12);
            for (int m = 0, map = entry + size; m < mapCount; m++, map += 12) {
                swapAt(data, map);
                value(data, map + 4);
            }
        }
    }

    static void xml(ByteBuffer data) {
        for (int chunk = data.getShort(2); chunk < data.limit(); chunk += data.getInt(chunk + 4)) {
            short type = data.getShort(chunk);
            int ext = chunk + data.getShort(chunk + 2);
            if (type == 0x0180) {
                for (int at = ext; at < chunk + data.getInt(chunk + 4); at += 4) swapAt(data, at);
            } else if (type == 0x0102) {
                // Attribute start and stride come from the element's extension. Each attribute's
                // typed value sits at byte 12, after its namespace, name and raw value.
                int attributeStart = data.getShort(ext + 8), attributeSize = data.getShort(ext + 10);
                int attributeCount = data.getShort(ext + 12);
                for (int i = 0; i < attributeCount; i++) {
                    value(data, ext + attributeStart + i * attributeSize + 12);
                }
            } else if (type == 0x0104) {
                value(data, ext + 4);
            }
        }
    }
}

package app.exif;

/**
 * One TIFF IFD entry: EXIF type code, tag number, count of values and the raw value bytes in the
 * byte order of the TIFF data they belong to. Values of 4 bytes or less sit in the entry itself
 * and are padded to 4 bytes when written.
 */
public class IfdEntry {
    public int type;
    public int tag;
    public int count;
    public byte[] data;

    public IfdEntry(int type, int tag, int count, byte[] data) {
        this.type = type;
        this.tag = tag;
        this.count = count;
        this.data = data;
    }
}

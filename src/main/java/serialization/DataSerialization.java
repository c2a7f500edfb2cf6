/*
 * Maps classes to WriterReader objects and starts each write or read of a root object through one
 * of them. The map is seeded with the default writer-readers, and any other class gets an array,
 * enum or reflective class writer-reader built on first lookup and cached. A shared type counter,
 * zeroed at the start of every top-level write and read, is advanced by the collection readers to
 * track how many entries of a field's type list they have taken. Writer-readers read and set that
 * counter through the accessors here.
 */
package serialization;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.HashMap;

import serialization.writerreaders.ArrayWriterReader;
import serialization.writerreaders.ClassWriterReader;
import serialization.writerreaders.DefaultWriterReaders;
import serialization.writerreaders.EnumWriterReader;
import serialization.writerreaders.WriterReader;

public class DataSerialization {

    private boolean warnsOnNotImplementingProguardKeeping = false;

    private int typeCounter = 0;

    /**
     * Cache keyed by exact class, so a subclass gets its own entry; primitive and wrapper classes
     * share one instance from the defaults.
     */
    private final HashMap<Class, WriterReader> writerReaders = new HashMap<>();

    public DataSerialization(boolean warnsOnNotImplementingProguardKeeping) {
        this.warnsOnNotImplementingProguardKeeping = warnsOnNotImplementingProguardKeeping;
        for (DefaultWriterReaders.ClassAndWriterReader cawr : DefaultWriterReaders.getDefaultWriterReaders()) {
            writerReaders.put(cawr.clss, cawr.writerReader);
        }
    }

    /**
     * object must not be null, since its runtime class picks the writer-reader.
     */
    public void write(DataOutput stream, Object object) {
        write(stream, object, getWriterReader(object.getClass()));
    }

    public void write(DataOutput stream, Object object, WriterReader writerReader) {
        resetTypeCounter();
        try {
            writerReader.write(this, stream, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public <T> T read(DataInput stream, Class<T> clss) {
        return read(stream, clss, getWriterReader(clss));
    }

    public <T> T read(DataInput stream, Class<T> clss, WriterReader writerReader) {
        return read(stream, clss, null, 0, writerReader);
    }

    /**
     * types and typeOffset give element types for a collection root, e.g. {String, Integer} with
     * offset 0 for a HashMap of String to Integer; on any exception the result is null.
     */
    public <T> T read(DataInput stream, Class<T> clss, Class[] types, int typeOffset, WriterReader writerReader) {
        resetTypeCounter();
        try {
            return (T) writerReader.read(this, stream, types, typeOffset);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setWriterReader(Class clss, WriterReader writerReader) {
        writerReaders.put(clss, writerReader);
    }

    public WriterReader getWriterReader(Class clss) {
        WriterReader writerReader = writerReaders.get(clss);
        // A missing class is built by kind: arrays wrap their component's writer-reader, enums use
        // ordinals, and anything else is handled field by field through reflection.
        if (writerReader == null) {
            if (clss.isArray()) {
                writerReader = new ArrayWriterReader(this, clss);
            } else if (clss.isEnum()) {
                writerReader = new EnumWriterReader(clss);
            } else {
                writerReader = new ClassWriterReader(this, clss);
            }
            // ClassWriterReader has already registered itself in its constructor, so this put
            // stores the same object again.
            writerReaders.put(clss, writerReader);
        }
        return writerReader;
    }

    public void resetTypeCounter() {
        typeCounter = 0;
    }

    public int getTypeCounter() {
        return typeCounter;
    }

    public void setTypeCounter(int typeCounter) {
        this.typeCounter = typeCounter;
    }

    public boolean warnsOnNotImplementingProguardKeeping() {
        return warnsOnNotImplementingProguardKeeping;
    }

}

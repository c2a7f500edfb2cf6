/*
 * Builds, once per class load, the list of writer-readers every DataSerialization starts with:
 * fixed-size DataOutput encodings for the eight primitive types, UTF encoding for String, and
 * size-prefixed ArrayList and HashMap formats. Primitive and wrapper classes are registered as two
 * entries holding one instance, so an int field and an Integer value are written the same way. Of
 * these readers, only the ArrayList and HashMap ones move the type counter, advancing it by the
 * element types they take.
 */
package serialization.writerreaders;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;

import serialization.DataSerialization;

public class DefaultWriterReaders {

    /**
     * Element of the default list; its constructor is package-private, so entries are made only
     * within this package.
     */
    public static class ClassAndWriterReader implements Comparable<ClassAndWriterReader> {
        public Class clss;
        public WriterReader writerReader;

        ClassAndWriterReader(Class clss, WriterReader writerReader) {
            this.clss = clss;
            this.writerReader = writerReader;
        }

        @Override
        public int compareTo(ClassAndWriterReader other) {
            return clss.getCanonicalName().compareTo(other.clss.getCanonicalName());
        }
    }

    /**
     * Static, so the same writer-reader instances are handed to every DataSerialization created in
     * the process.
     */
    private static ArrayList<ClassAndWriterReader> defaultWriterReaders = new ArrayList<>();

    static {
        // Each primitive writer unboxes its argument, so a null wrapper throws
        // NullPointerException; a boolean takes one byte.
        add(Boolean.class, boolean.class, new WriterReader<Boolean>() {
            @Override
            public void write(DataSerialization serialization, DataOutput stream, Boolean object) throws Exception {
                stream.writeBoolean(object);
            }

            @Override
            public Boolean readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
                return stream.readBoolean();
            }
        });
        add(Byte.class, byte.class, new WriterReader<Byte>() {
            @Override
            public void write(DataSerialization serialization, DataOutput stream, Byte object) throws Exception {
                // writeByte keeps the low 8 bits and readByte returns the signed value, so -1
                // round-trips in one byte.
                stream.writeByte(object);
            }

            @Override
            public Byte readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
                return stream.readByte();
            }
        });
        add(Character.class, char.class, new WriterReader<Character>() {
            @Override
            public void write(DataSerialization serialization, DataOutput stream, Character object) throws Exception {
                // Chars and shorts take two bytes each, big-endian as DataOutput specifies.
                stream.writeChar(object);
            }

            @Override
            public Character readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
                return stream.readChar();
            }
        });
        add(Short.class, short.class, new WriterReader<Short>() {
            @Override
            public void write(DataSerialization serialization, DataOutput stream, Short object) throws Exception {
                stream.writeShort(object);
            }

            @Override
            public Short readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
                return stream.readShort();
            }
        });
        add(Integer.class, int.class, new WriterReader<Integer>() {
            @Override
            public void write(DataSerialization serialization, DataOutput stream, Integer object) throws Exception {
                // Four bytes big-endian; the same width is used for collection sizes and enum
                // ordinals.
                stream.writeInt(object);
            }

            @Override
            public Integer readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
                return stream.readInt();
            }
        });
        add(Long.class, long.class, new WriterReader<Long>() {
            @Override
            public void write(DataSerialization serialization, DataOutput stream, Long object) throws Exception {
                stream.writeLong(object);
            }

            @Override
            public Long readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
                return stream.readLong();
            }
        });
        add(Float.class, float.class, new WriterReader<Float>() {
            @Override
            public void write(DataSerialization serialization, DataOutput stream, Float object) throws Exception {
                // Floats go as four bytes and doubles as eight, each written as its IEEE 754 bit
                // pattern.
                stream.writeFloat(object);
            }

            @Override
            public Float readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
                return stream.readFloat();
            }
        });
        add(Double.class, double.class, new WriterReader<Double>() {
            @Override
            public void write(DataSerialization serialization, DataOutput stream, Double object) throws Exception {
                stream.writeDouble(object);
            }

            @Override
            public Double readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
                return stream.readDouble();
            }
        });
        add(String.class, new WriterReader<String>() {
            @Override
            public void write(DataSerialization serialization, DataOutput stream, String object) throws Exception {
                // writeUTF writes a two-byte length and then modified UTF-8, so a string whose
                // encoding exceeds 65535 bytes throws UTFDataFormatException.
                stream.writeUTF(object);
            }

            @Override
            public String readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
                return stream.readUTF();
            }
        });

        // Only exact ArrayList and HashMap are covered here; other List or Map classes fall to the
        // reflective class writer-reader.
        add(ArrayList.class, new ArrayListWriterReader());
        add(HashMap.class, new HashMapWriterReader());
    }

    private static void add(Class clss, WriterReader writerReader) {
        defaultWriterReaders.add(new ClassAndWriterReader(clss, writerReader));
    }

    /**
     * Registers one instance under both the wrapper and the primitive class.
     */
    private static void add(Class clss1, Class clss2, WriterReader writerReader) {
        add(clss1, writerReader);
        add(clss2, writerReader);
    }

    public static ArrayList<ClassAndWriterReader> getDefaultWriterReaders() {
        // Returns the list itself, not a copy.
        return defaultWriterReaders;
    }

}
